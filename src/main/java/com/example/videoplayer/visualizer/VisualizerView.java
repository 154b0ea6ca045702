/*
 * Draws audio captured from a MediaPlayer through a set of pluggable renderers. linkPlayer
 * attaches an android Visualizer to the player's audio session. Its listener passes each waveform
 * and FFT capture to setWaveformData or setFftData, which store the array and invalidate. onDraw
 * hands the latest arrays to every renderer, which draws into an offscreen bitmap that is dimmed
 * once per frame so earlier strokes trail off. The bitmap is then copied to the screen. The
 * Visualizer is released on relinking and on detach, so a view holds at most one.
 */
package com.example.videoplayer.visualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.example.ringtone.storage.Logger;
import com.example.videoplayer.visualizer.renderer.Renderer;

import java.util.HashSet;
import java.util.Set;

public class VisualizerView extends View {
    /**
     * The latest captures, null until the first callback; onDraw skips each kind while it is null.
     */
    private byte[] waveform;
    private byte[] fft;

    private Visualizer audioVisualizer;
    private Rect bounds = new Rect();
    /**
     * A HashSet, so adding the same renderer twice draws it once, and the draw order among
     * renderers is not defined.
     */
    private Set<Renderer> renderers;
    /**
     * Half-transparent white (alpha 122), drawn over the buffer once when clearRequested is set.
     */
    private Paint overlayPaint = new Paint();
    private Paint fadePaint = new Paint();

    /**
     * Created lazily at the first onDraw and reused afterwards, so drawn content persists from
     * frame to frame and can fade.
     */
    Bitmap frameBitmap;

    Canvas renderCanvas;

    /**
     * One-shot flag: onDraw resets it to false after drawing the overlay.
     */
    boolean clearRequested = false;

    public VisualizerView(Context context) {
        this(context, null, 0);
    }

    public VisualizerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VisualizerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet);
        this.initialize();
    }

    private void initialize() {
        this.waveform = null;
        this.fft = null;
        this.overlayPaint.setColor(Color.argb(122, 255, 255, 255));
        // MULTIPLY with white at alpha 238 scales every buffer pixel by about 0.93 per frame, so a
        // stroke drops to about half strength after ten frames (0.93^10 ≈ 0.5).
        this.fadePaint.setColor(Color.argb(238, 255, 255, 255));
        this.fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        this.renderers = new HashSet<>();
    }

    public void linkPlayer(MediaPlayer mediaPlayer) {
        Logger.info("viewPlayer", mediaPlayer.getAudioSessionId() + ":::");
        if (mediaPlayer == null) {
            throw new NullPointerException("Cannot link to null MediaPlayer");
        }
        // A session linked before is freed first. Captures from the player's audio session.
        if (this.audioVisualizer != null) {
            this.audioVisualizer.release();
        }
        this.audioVisualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        try {
            // Index 1 of the range is its maximum, so the largest supported capture size is
            // requested; if that call throws, the Visualizer keeps its default size.
            this.audioVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        } catch (Exception e) {
        }
        // Both waveform and FFT capture are requested (the two true flags) at half the maximum
        // capture rate, which the Visualizer API gives in milliHertz.
        this.audioVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
                VisualizerView.this.setFftData(data);
            }

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
                VisualizerView.this.setWaveformData(data);
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        // Capture is enabled only after the listener is in place.
        this.audioVisualizer.setEnabled(true);
        // A MediaPlayer holds a single completion listener, so this replaces any set earlier; at
        // playback end it stops capture without releasing it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                VisualizerView.this.audioVisualizer.setEnabled(false);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen holding the view is gone, so its capture session is freed.
        if (this.audioVisualizer != null) {
            this.audioVisualizer.release();
            this.audioVisualizer = null;
        }
    }

    /**
     * Null renderers are ignored.
     */
    public void addRenderer(Renderer renderer) {
        if (renderer != null) {
            this.renderers.add(renderer);
        }
    }

    public void setWaveformData(byte[] data) {
        this.waveform = data;
        // Each capture triggers a redraw, so the frame rate follows the capture rate.
        invalidate();
    }

    public void setFftData(byte[] data) {
        this.fft = data;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Renderers get the view's current size, while the buffer keeps the canvas size it had at
        // the first draw.
        this.bounds.set(0, 0, getWidth(), getHeight());
        if (this.frameBitmap == null) {
            this.frameBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (this.renderCanvas == null) {
            this.renderCanvas = new Canvas(this.frameBitmap);
        }
        if (this.waveform != null) {
            // A new wrapper is made each frame around the same stored array.
            WaveformData waveformData = new WaveformData(this.waveform);
            for (Renderer renderer : this.renderers) {
                renderer.renderWaveform(this.renderCanvas, waveformData, this.bounds);
            }
        }
        if (this.fft != null) {
            FftData fftData = new FftData(this.fft);
            for (Renderer renderer : this.renderers) {
                renderer.renderFft(this.renderCanvas, fftData, this.bounds);
            }
        }
        // The fade runs after the renderers have drawn, so even the newest strokes are dimmed once
        // before they appear.
        this.renderCanvas.drawPaint(this.fadePaint);
        if (this.clearRequested) {
            this.clearRequested = false;
            this.renderCanvas.drawPaint(this.overlayPaint);
        }
        // An identity matrix draws the buffer at the view's origin at full size.
        canvas.drawBitmap(this.frameBitmap, new Matrix(), null);
    }
}
