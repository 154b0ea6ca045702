/*
 * Draws a round dial with a 270-degree track and a filled arc for a value from 0 to 1000, and lets
 * the user set that value by dragging. onDraw works out a centre and radius from the padded area.
 * It then draws the optional background, the grey track, the filled arc and the optional thumb. A
 * touch becomes an angle around the view's centre, which setValueFromTouch maps onto the arc,
 * clamps through setValue and passes on as a whole percent. setValue on its own redraws without
 * calling the listener.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob: a 270-degree arc from bottom-left to bottom-right, its value 0..1000 shown as the
 * filled part of the arc and a thumb at its end. Dragging around the centre sets the value and
 * reports it as a percentage (0..100) to the OnPercentChangeListener.
 */
public class ArcProgressBar extends View {
    /**
     * Canvas angles run clockwise from the positive x axis, so 135 degrees is bottom-left and a
     * 270-degree sweep runs over the top to end at 45 degrees, bottom-right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    public static final int MAX_VALUE = 1000;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private Drawable backgroundDrawable;
    private Drawable thumbDrawable;
    /**
     * Kept in 0..1000, since setValue is its only writer; the drawn sweep and the reported percent
     * both derive from it.
     */
    private int value;
    private OnPercentChangeListener listener;

    public interface OnPercentChangeListener {
        void onPercentChange(int percent);
    }

    public ArcProgressBar(Context context) {
        super(context);
        init();
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        // The same green that setEnable(true) restores.
        progressPaint.setColor(Color.parseColor("#43A047"));
    }

    /**
     * Turns the knob on or off; isEnabled() tells which, and a disabled knob ignores touches and
     * draws its arc grey.
     */
    public void setEnable(boolean enable) {
        setEnabled(enable);
        progressPaint.setColor(enable ? Color.parseColor("#43A047") : Color.DKGRAY);
        invalidate();
    }

    public void setBackgroundAndThumb(int backgroundRes, int thumbRes) {
        backgroundDrawable = getResources().getDrawable(backgroundRes, null);
        thumbDrawable = getResources().getDrawable(thumbRes, null);
        invalidate();
    }

    /**
     * Sets the value, clamped to 0..1000, without notifying the listener.
     */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public void setOnPercentChangeListener(OnPercentChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Shrinking the radius by half a thumb keeps the thumb inside the view: size 200 gives a
        // 40-pixel thumb and radius 80, so the thumb reaches 100 from the centre.
        int thumbSize = size / 5;
        float radius = (size - thumbSize) / 2f;
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
            backgroundDrawable.draw(canvas);
        }
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // The fill grows with value: 500 gives a 135-degree sweep that ends straight above the
        // centre.
        float sweep = SWEEP_ANGLE * value / MAX_VALUE;
        canvas.drawArc(arcBounds, START_ANGLE, sweep, false, progressPaint);
        if (thumbDrawable != null) {
            double angle = Math.toRadians(START_ANGLE + sweep);
            int tx = (int) (cx + radius * Math.cos(angle));
            int ty = (int) (cy + radius * Math.sin(angle));
            thumbDrawable.setBounds(tx - thumbSize / 2, ty - thumbSize / 2, tx + thumbSize / 2, ty + thumbSize / 2);
            thumbDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while the knob is
                    // being dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setValueFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                setValueFromTouch(event.getX(), event.getY());
                // Calls performClick on release so click listeners and accessibility services see
                // the gesture.
                performClick();
                return true;
            default:
                return true;
        }
    }

    /**
     * Maps the touch angle around the centre onto the arc. A touch in the gap at the bottom snaps
     * to the nearer end.
     */
    private void setValueFromTouch(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Adding 720 keeps the left operand of % positive. A touch straight right of centre gives
        // angle 0, along (0 - 135 + 720) % 360 = 225, and value round(225 / 270 * 1000) = 833.
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) {
            // The gap spans 270 to 360 along the arc. Past its middle, 315, the touch lies nearer
            // the start and gives 0; otherwise it gives the end. A touch straight below the centre
            // gives along 315 and so snaps to the full value.
            along = along > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        setValue((int) Math.round(along / SWEEP_ANGLE * MAX_VALUE));
        if (listener != null) {
            // Integer division drops the remainder: a value of 999 reports 99.
            listener.onPercentChange(value / 10);
        }
    }
}
