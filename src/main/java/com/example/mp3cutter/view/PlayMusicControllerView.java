/*
 * Draws a square play/pause button at the left, the side of which is the view's height, then a
 * grey track with a coloured range between two round marks and a thin line at the play position.
 * Milliseconds and x positions are converted both ways by xOf and millisAt, which map linearly
 * onto the track and clamp to it. A press on the track picks the nearer mark, and every later move
 * drags it until the finger lifts. A press that starts and ends inside the button flips the drawn
 * play state. Until setTimeRange gives a length, totalMillis is 0, so every x maps to 0 ms and
 * every time is drawn at the track's left end.
 */
package com.example.mp3cutter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The cut range control: a play/pause button at the left and, beside it, the track of the song
 * with a start and an end mark that the user drags, and a line at the play position. Every move of
 * a mark and every press of the button is reported to the listener. setPlayProgress may be called
 * from any thread.
 */
public class PlayMusicControllerView extends View {

    public interface MusicControllerListener {
        void onEndTimeChanged(long timeMillis);

        void onStartTimeChanged(long timeMillis);

        void onPlayRequested();

        void onPauseRequested();
    }

    /**
     * Which mark the current touch drags; NONE covers a press on the button, and moveMark then
     * ignores the finger.
     */
    private static final int NONE = 0, START_MARK = 1, END_MARK = 2;
    private MusicControllerListener listener;
    private long totalMillis;
    /**
     * setTimeRange and moveMark keep 0 <= startMillis <= endMillis <= totalMillis.
     */
    private long startMillis;
    private long endMillis;
    /**
     * Written by setPlayProgress on any thread and read by onDraw on the UI thread, hence
     * volatile.
     */
    private volatile int playMillis;
    /**
     * Only togglePlaying changes this, and it decides which icon onDraw paints.
     */
    private boolean playing;
    private int dragging = NONE;
    private final float markRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlayMusicControllerView(Context context) {
        this(context, null);
    }

    public PlayMusicControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // One radius is also the gap at each end of the track, and four radii (40 dp) are the
        // default height.
        markRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(6 * density);
        rangePaint.setColor(Color.rgb(0xFB, 0x8C, 0x00));
        rangePaint.setStrokeWidth(6 * density);
        markPaint.setColor(Color.rgb(0xE6, 0x51, 0x00));
        progressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        progressPaint.setStrokeWidth(2 * density);
        buttonPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
    }

    public void setOnMusicPlayControllerListener(MusicControllerListener listener) {
        this.listener = listener;
    }

    /**
     * A song of totalMillis with the range [0, endMillis] selected; both ends are reported to the
     * listener.
     */
    public void setTimeRange(long totalMillis, long endMillis) {
        // A negative length becomes 0, and the end is clamped into [0, total]: setTimeRange(60000,
        // 90000) selects 0 to 60000.
        this.totalMillis = Math.max(0, totalMillis);
        this.startMillis = 0;
        this.endMillis = Math.max(0, Math.min(endMillis, this.totalMillis));
        invalidate();
        // The listener is called synchronously for both ends, so a caller sees the reset range
        // before this returns.
        if (listener != null) {
            listener.onStartTimeChanged(startMillis);
            listener.onEndTimeChanged(this.endMillis);
        }
    }

    public void setPlayProgress(int positionMillis) {
        playMillis = positionMillis;
        // postInvalidate instead of invalidate, because this may run off the UI thread.
        postInvalidate();
    }

    private float buttonSize() {
        return getHeight();
    }

    private float trackLeft() {
        // The track starts one radius past the button, so a start mark at 0 does not cover the
        // button; trackWidth also leaves one radius at the right.
        return buttonSize() + markRadius;
    }

    private float trackWidth() {
        // If the view is narrower than the button plus two radii, the width is 0 rather than
        // negative.
        return Math.max(0, getWidth() - markRadius - trackLeft());
    }

    private float xOf(long millis) {
        // Example: width 300, height 80, radius 20 gives trackLeft 100 and trackWidth 180; with
        // totalMillis 60000, 30000 ms gives fraction 0.5 and x 190. The fraction is capped at 1,
        // and a zero length maps everything to the left end.
        float fraction = totalMillis <= 0 ? 0 : Math.min(1f, millis / (float) totalMillis);
        return trackLeft() + fraction * trackWidth();
    }

    private long millisAt(float x) {
        float width = trackWidth();
        // The inverse of xOf: x 190 in the example gives (190 - 100) / 180 = 0.5, so 30000 ms. A
        // touch left of the track gives 0 and one right of it gives totalMillis.
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - trackLeft()) / width));
        return Math.round(fraction * totalMillis);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact height from the layout and otherwise uses 4 radii, capped by
        // an at-most limit.
        int height = resolveSize((int) (4 * markRadius), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = buttonSize();
        float y = getHeight() / 2f;
        // The icon shows the view's own playing flag: two bars while playing, a triangle
        // otherwise.
        if (playing) {
            canvas.drawRect(size * 0.25f, size * 0.25f, size * 0.45f, size * 0.75f, buttonPaint);
            canvas.drawRect(size * 0.55f, size * 0.25f, size * 0.75f, size * 0.75f, buttonPaint);
        } else {
            Path triangle = new Path();
            triangle.moveTo(size * 0.3f, size * 0.25f);
            triangle.lineTo(size * 0.75f, size * 0.5f);
            triangle.lineTo(size * 0.3f, size * 0.75f);
            triangle.close();
            canvas.drawPath(triangle, buttonPaint);
        }
        // Drawn in order so each layer lies on the one before: track, range, marks, then the
        // progress line on top.
        canvas.drawLine(trackLeft(), y, trackLeft() + trackWidth(), y, trackPaint);
        canvas.drawLine(xOf(startMillis), y, xOf(endMillis), y, rangePaint);
        canvas.drawCircle(xOf(startMillis), y, markRadius, markPaint);
        canvas.drawCircle(xOf(endMillis), y, markRadius, markPaint);
        float progressX = xOf(playMillis);
        canvas.drawLine(progressX, 0, progressX, getHeight(), progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the button starts no drag but is still consumed, so its ACTION_UP
                // arrives here.
                if (x < buttonSize()) {
                    dragging = NONE;
                    return true;
                }
                // The start mark wins a tie only if the finger is not right of the end mark: with
                // both marks at one x, a press left of them drags the start and a press right
                // drags the end.
                dragging = Math.abs(x - xOf(startMillis)) <= Math.abs(x - xOf(endMillis)) && x <= xOf(endMillis)
                        ? START_MARK : END_MARK;
                // Keeps a scrolling parent from taking over the touch while a mark is dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen mark jumps to the finger at once, before any move.
                moveMark(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveMark(x);
                return true;
            case MotionEvent.ACTION_UP:
                // Only a touch that began on the button (dragging NONE) and ends on it toggles;
                // one that began there but ends on the track does nothing, since moveMark ignores
                // NONE.
                if (dragging == NONE && x < buttonSize()) {
                    togglePlaying();
                } else {
                    moveMark(x);
                }
                dragging = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a last move, so the mark stays where the last
                // move left it.
                dragging = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void togglePlaying() {
        // The flag flips before the listener is asked, whatever the listener then does with the
        // request.
        playing = !playing;
        invalidate();
        if (listener != null) {
            if (playing) {
                listener.onPlayRequested();
            } else {
                listener.onPauseRequested();
            }
        }
    }

    private void moveMark(float x) {
        long millis = millisAt(x);
        if (dragging == START_MARK) {
            // A start dragged past the end stops at it: with the end at 40000, a finger at 50000
            // sets the start to 40000.
            startMillis = Math.min(millis, endMillis);
            if (listener != null) {
                listener.onStartTimeChanged(startMillis);
            }
        } else if (dragging == END_MARK) {
            // Likewise the end can't pass the start, and it never exceeds totalMillis because both
            // values are within it.
            endMillis = Math.max(millis, startMillis);
            if (listener != null) {
                listener.onEndTimeChanged(endMillis);
            }
        } else {
            // Nothing is being dragged: no change, no redraw, no callback.
            return;
        }
        invalidate();
    }
}
