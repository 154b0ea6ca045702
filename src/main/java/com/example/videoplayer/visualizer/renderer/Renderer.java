/*
 * Base class for the visualizer renderers. VisualizerView calls the final methods renderWaveform
 * and renderFft. Each one first makes sure the matching points buffer holds at least four floats
 * per input byte, then calls the subclass's draw method. The buffers only grow and are reused from
 * frame to frame.
 */
package com.example.videoplayer.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.example.videoplayer.visualizer.FftData;
import com.example.videoplayer.visualizer.WaveformData;

public abstract class Renderer {
    protected float[] fftPoints;
    protected float[] waveformPoints;

    public abstract void drawFft(Canvas canvas, FftData fftData, Rect rect);

    public abstract void drawWaveform(Canvas canvas, WaveformData waveformData, Rect rect);

    public final void renderWaveform(Canvas canvas, WaveformData waveformData, Rect rect) {
        // Four floats per byte covers one line segment per sample; for example, 1024 bytes need
        // 4096 floats, and that buffer is kept when a later capture is only 512 bytes.
        if (this.waveformPoints == null || this.waveformPoints.length < (waveformData.bytes.length * 4)) {
            this.waveformPoints = new float[(waveformData.bytes.length * 4)];
        }
        drawWaveform(canvas, waveformData, rect);
    }

    public final void renderFft(Canvas canvas, FftData fftData, Rect rect) {
        // The FFT buffer follows the same rule: it is reallocated only when null or smaller than
        // four floats per FFT byte.
        if (this.fftPoints == null || this.fftPoints.length < (fftData.bytes.length * 4)) {
            this.fftPoints = new float[(fftData.bytes.length * 4)];
        }

        drawFft(canvas, fftData, rect);
    }
}
