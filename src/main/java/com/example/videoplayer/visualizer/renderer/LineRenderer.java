/*
 * Draws the waveform as a ring of line segments around the centre of the bounds. The ring's radius
 * pulses with phase, and when animated is set the colour cycles with hue. drawWaveform maps each
 * sample to a (position, amplitude) pair and computePoint turns that pair into a point on the
 * ring. Neighbouring samples fill one segment each in waveformPoints, and everything is drawn with
 * a single drawLines call. FFT data draws nothing.
 */
package com.example.videoplayer.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.example.videoplayer.visualizer.FftData;
import com.example.videoplayer.visualizer.WaveformData;

public class LineRenderer extends Renderer {
    private boolean animated;
    private float hue = 0.0f;
    private Paint paint;
    float phase = 0.0f;
    /**
     * Share of the radius that follows amplitude; at 0.33 the other 67% is a fixed base.
     */
    float ratio = 0.33f;

    public LineRenderer(Paint paint, boolean animated) {
        this.paint = paint;
        this.animated = animated;
    }

    private void updateColor() {
        // Red, green and blue follow three sine waves 2 and 4 radians apart, at alpha 128; hue
        // grows by 0.03 per frame, so a full colour cycle takes about 209 frames (2π / 0.03).
        this.paint.setColor(Color.argb(128, (int) Math.floor((Math.sin(this.hue) + 1.0d) * 128.0d), (int) Math.floor((Math.sin(this.hue + 2.0f) + 1.0d) * 128.0d), (int) Math.floor((Math.sin(this.hue + 4.0f) + 1.0d) * 128.0d)));
        this.hue = (float) (this.hue + 0.03d);
    }

    @Override
    public void drawFft(Canvas canvas, FftData fftData, Rect rect) {

    }

    // Maps a (position, amplitude) pair onto a pulsing circle around the centre of the rect.
    private float[] computePoint(float[] input, Rect rect) {
        double centerX = rect.width() / 2;
        double centerY = rect.height() / 2;
        double angle = input[0] * 2.0d * Math.PI;
        // For width 200 and amplitude input 0, the base is 100 × 0.67 = 67; the factor (sin(phase)
        // + 1.2) / 2.2 ranges from about 0.09 to 1, so the radius pulses between about 6 and 67.
        double radius = ((rect.width() / 2) * (1.0f - this.ratio) + this.ratio * input[1] / 2.0f) * (Math.sin(this.phase) + 1.2d) / 2.2d;
        // Using sin for x and cos for y puts position 0 straight below the centre; the ring passes
        // through the right side at a quarter of the way round.
        return new float[]{(float) ((Math.sin(angle) * radius) + centerX), (float) ((radius * Math.cos(angle)) + centerY)};
    }

    @Override
    public void drawWaveform(Canvas canvas, WaveformData waveformData, Rect rect) {
        if (this.animated) {
            updateColor();
        }
        int i = 0;
        while (i < waveformData.bytes.length - 1) {
            // Adding 128 and casting back to byte recentres the sample: raw -128 becomes 0. With
            // height 400, a shifted value of 64 gives 64 × 200 / 128 = 100 in integer math, so the
            // amplitude input is 200 + 100 = 300.
            float[] computePoint = computePoint(new float[]{((float) i) / ((float) (waveformData.bytes.length - 1)), ((float) (rect.height() / 2)) + ((float) ((((byte) (waveformData.bytes[i] + 128)) * (rect.height() / 2)) / 128))}, rect);
            // Each segment takes four floats (x0, y0, x1, y1). Because i steps by one per pass,
            // each segment starts where the previous one ended, forming a connected line.
            int index = i * 4;
            this.waveformPoints[index] = computePoint[0];
            this.waveformPoints[index + 1] = computePoint[1];
            i++;
            computePoint = computePoint(new float[]{((float) i) / ((float) (waveformData.bytes.length - 1)), ((float) (rect.height() / 2)) + ((float) ((((byte) (waveformData.bytes[i] + 128)) * (rect.height() / 2)) / 128))}, rect);
            this.waveformPoints[index + 2] = computePoint[0];
            this.waveformPoints[index + 3] = computePoint[1];
        }
        canvas.drawLines(this.waveformPoints, this.paint);
        // phase grows by 0.04 per waveform frame, so one pulse of the radius lasts about 157
        // frames.
        this.phase = (float) (this.phase + 0.04d);
    }
}
