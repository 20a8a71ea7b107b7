/*
 * Pinch gestures go to a ScaleGestureDetector, whose listener scales the whole view. Zoom stays
 * between 1 and maxZoom.
 */
package com.jaldavel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view that can be pinched to zoom between its normal size and the maximum zoom.
 */
public class TouchImageView extends ImageView {

    /**
     * With the default of 1, the clamp keeps zoom at 1, so no zoom happens until setMaxZoom is
     * called.
     */
    private float maxZoom = 1f;
    private float zoom = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // For example, zoom 2 with a pinch factor of 2 and maxZoom 3 gives min(3, 4) = 3.
                zoom = Math.max(1f, Math.min(maxZoom, zoom * d.getScaleFactor()));
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Always consumes the event, so the view keeps getting the rest of each gesture.
        return true;
    }
}
