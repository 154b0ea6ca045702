package com.example.ringtone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "now playing" mark: a few vertical bars that rise and fall while the view is shown. It only
 * animates while visible; callers show and hide it with setVisibility.
 */
public class Indicator extends View {
    private static final int BAR_COUNT = 3;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float slot = width / (float) BAR_COUNT;
        double time = SystemClock.uptimeMillis() / 150.0;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar swings between a fifth and the full height, out of phase with the others.
            float level = 0.6f + 0.4f * (float) Math.sin(time + i * 2.1);
            float top = getPaddingTop() + height * (1 - level);
            float left = getPaddingLeft() + i * slot + slot * 0.15f;
            canvas.drawRect(left, top, left + slot * 0.7f, getPaddingTop() + height, barPaint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
