package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The surface the video is drawn on. adjustSize sizes it inside a view area for one of the scale
 * modes; the surface is centred in its FrameLayout parent.
 */
public class VideoPlayerSurfaceView extends SurfaceView {
    public static final String FIT_SCREEN = "Fit Screen";
    public static final String FILL_SCREEN = "Fill Screen";
    public static final String CROP = "Crop";
    public static final String ORIGINAL = "Original";
    /** The order the controller's scale button steps through. */
    public static final String[] SCALE_MODES = {FIT_SCREEN, FILL_SCREEN, CROP, ORIGINAL};

    public VideoPlayerSurfaceView(Context context) {
        super(context);
    }

    public VideoPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fit Screen keeps the aspect ratio inside the area, Fill Screen stretches to the whole area,
     * Crop keeps the aspect ratio and covers the area, Original uses the video's own pixels. A
     * zero size leaves the surface as it is.
     */
    public void adjustSize(int viewWidth, int viewHeight, int videoWidth, int videoHeight, String mode) {
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        int width = viewWidth;
        int height = viewHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        if (FILL_SCREEN.equals(mode)) {
            width = viewWidth;
            height = viewHeight;
        } else if (CROP.equals(mode)) {
            if (videoRatio > viewRatio) {
                height = viewHeight;
                width = Math.round(viewHeight * videoRatio);
            } else {
                width = viewWidth;
                height = Math.round(viewWidth / videoRatio);
            }
        } else if (ORIGINAL.equals(mode)) {
            width = videoWidth;
            height = videoHeight;
        } else {
            if (videoRatio > viewRatio) {
                width = viewWidth;
                height = Math.round(viewWidth / videoRatio);
            } else {
                height = viewHeight;
                width = Math.round(viewHeight * videoRatio);
            }
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
        setLayoutParams(params);
    }

    /**
     * Sets the size of the surface's buffer to the video's pixels.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
    }
}
