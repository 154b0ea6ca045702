/*
 * Turns a standard horizontal SeekBar on its side by swapping width and height when measuring and
 * on size changes, and by rotating the canvas before the base class draws. Touch handling is
 * replaced. The vertical touch position sets the progress, and the start and stop tracking calls
 * go to the listener kept here.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical SeekBar: the bottom is 0 and the top is getMax(). A drag reports its progress to
 * the OnSeekBarChangeListener like a horizontal bar does.
 */
public class MySeekBar extends SeekBar {
    /**
     * SeekBar keeps its own listener private, so a copy is held here for the tracking calls in
     * onTouchEvent.
     */
    private OnSeekBarChangeListener listener;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base bar measures as if laid out sideways, and its result is reported swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Rotating by -90 degrees and then shifting by the height puts the bar's start at the
        // bottom and its end at the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size update so the base bar redoes its layout for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setPressed(true);
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event);
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void setProgressFromTouch(MotionEvent event) {
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        float y = Math.max(0, Math.min(height, event.getY()));
        // The top edge gives getMax() and the bottom gives 0: with max 100 and height 400, y = 100
        // gives 100 - 25 = 75.
        setProgress(getMax() - Math.round(getMax() * y / height));
    }
}
