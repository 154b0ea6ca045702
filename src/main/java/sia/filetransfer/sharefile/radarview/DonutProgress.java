/*
 * Draws a progress ring whose finished arc grows clockwise from the top over an inner disc, with a
 * whole percentage in the middle. The setters store state and invalidate; onDraw rebuilds all
 * geometry from the current size and stroke width on each pass.
 */
package sia.filetransfer.sharefile.radarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max, with the percentage
 * in its middle and an inner disc in a settable colour. It serves the hotspot dialog and the
 * ringtone download rows.
 */
public class DonutProgress extends View {

    private float progress = 0;
    private int max = 100;
    private int innerBackgroundColor = Color.TRANSPARENT;
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
        // Sizes are density-scaled dp; onDraw insets by the finished stroke only, so both strokes
        // share the same 8dp width.
        unfinishedPaint.setStrokeWidth(8 * density);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        finishedPaint.setStrokeWidth(8 * density);
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getProgress() {
        return progress;
    }

    /** Sets the progress, kept between 0 and max, and redraws. */
    public void setProgress(float progress) {
        // With max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setMax(int max) {
        // Values of zero or less are ignored, so max stays above zero for the divisions in onDraw;
        // the current progress is then re-clamped to the new max.
        if (max > 0) {
            this.max = max;
            setProgress(progress);
        }
    }

    public void setInnerBackgroundColor(int color) {
        this.innerBackgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = finishedPaint.getStrokeWidth();
        // The half-stroke inset keeps the whole stroke inside the view rather than clipped at its
        // edges.
        box.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        innerPaint.setColor(innerBackgroundColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(box.width(), box.height()) / 2 - stroke / 2, innerPaint);
        // Progress 25 of 100 gives 90 degrees; the -90 start below is twelve o'clock, and the
        // unfinished arc covers the remaining 270.
        float sweep = progress / max * 360f;
        canvas.drawArc(box, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(box, -90, sweep, false, finishedPaint);
        // Ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // glyphs vertically.
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        // The cast drops the fraction before the integer division, so 33.7 of 100 shows 33%.
        canvas.drawText((int) progress * 100 / max + "%", getWidth() / 2f, textY, textPaint);
    }
}
