/*
 * Feeds every touch to a ScaleGestureDetector, whose callback multiplies the stored scale by each
 * pinch step and applies it to the view's own scale.
 */
package com.daldeza.askme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that zooms on a pinch, from its fitted size up to five times it.
 */
public class TouchNetworkImageView extends NetworkImageView {
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public TouchNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to between 1 and 5: at 4.5 a step of 1.2 gives 5.4 and is held at 5,
                // while pinching in from 1 stays at 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims every gesture, so the view keeps receiving the later events of a
        // pinch.
        return true;
    }
}
