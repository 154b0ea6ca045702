/*
 * Draws a count badge: setText decides once whether anything shows, and draw places a disc in the
 * top-right of the bounds with the count centred on it. Alpha reaches both disc and text, while a
 * colour filter reaches the disc only.
 */
package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A red disc with a count in the top-right corner of a menu icon. A count of "0" (or none) draws
 * nothing.
 */
public class BadgeDrawable extends Drawable {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String count = "";
    private boolean willDraw;

    public BadgeDrawable(Context context) {
        // scaledDensity makes this 10sp, so the text follows the user's font size setting.
        float textSize = 10 * context.getResources().getDisplayMetrics().scaledDensity;
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String count) {
        this.count = count == null ? "" : count;
        // Only an empty string and exactly "0" hide the badge; "00" or " 0" would still draw.
        willDraw = !this.count.isEmpty() && !this.count.equals("0");
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!willDraw) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The radius is a quarter of the larger side: 48 by 48 bounds give radius 12, with the
        // centre 12 in from the right and the top.
        float radius = Math.max(width, height) / 2 / 2;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        // The baseline sits half the measured text height below the centre, which roughly centres
        // the digits.
        canvas.drawText(count, centerX, centerY + (textBounds.bottom - textBounds.top) / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
