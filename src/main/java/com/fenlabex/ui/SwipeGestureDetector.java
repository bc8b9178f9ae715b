/*
 * Detects horizontal swipes from the raw touch events a caller passes in, and reports each swipe
 * once per touch to its listener. ACTION_DOWN records the start point and resets the flags. Each
 * later move compares the current point with the start: a big enough vertical movement rules out a
 * swipe for the rest of the touch, and a horizontal movement that dominates and passes the
 * threshold fires. Nothing is tracked while the listener is missing or reports swipes disabled.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

public class SwipeGestureDetector {

    public interface OnSwipeGestureListener {
        void onSwipeRight();

        void onSwipeLeft();

        boolean enableSwipeGesture();
    }

    /**
     * Thresholds are in the event's pixel coordinates, not density-independent units.
     */
    private static final int SWIPE_THRESHOLD = 90;
    private static final int SWIPE_VERTICAL_THRESHOLD = 60;

    /**
     * isFired limits each touch to one callback; isAnotherGesture is set once vertical movement
     * passes 60 and then blocks firing until the next ACTION_DOWN.
     */
    private boolean isFired;
    private boolean isAnotherGesture;
    private float downX;
    private float downY;
    private OnSwipeGestureListener listener;

    public SwipeGestureDetector(Context context, OnSwipeGestureListener listener) {
        this.listener = listener;
        isFired = false;
        isAnotherGesture = false;
        downX = 0;
        downY = 0;
    }

    public boolean onTouchEvent(MotionEvent event) {

        if (listener != null && listener.enableSwipeGesture())  {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        downX = event.getX();
                        isFired = false;
                        isAnotherGesture = false;
                        break;
                    default:

                        float y = event.getY();
                        float x = event.getX();

                        float diffVertical = y - downY;
                        float diffHorizontal = x - downX;

                        if (Math.abs(diffVertical) > SWIPE_VERTICAL_THRESHOLD) {
                            isAnotherGesture = true;
                        }

                        // Example: down at (100, 200), move to (210, 230) gives a horizontal
                        // change of 110 and a vertical change of 30, so this fires onSwipeRight; a
                        // move to (150, 230) stays under 90 and does not fire.
                        if (!isAnotherGesture && !isFired && Math.abs(diffHorizontal) > Math.abs(diffVertical)) {
                            if (Math.abs(diffHorizontal) > SWIPE_THRESHOLD) {

                                isFired = true;
                                if (diffHorizontal > 0) {
                                    listener.onSwipeRight();
                                } else {
                                    listener.onSwipeLeft();
                                }
                                // cancel the event so that other handlers drop the gesture
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                }
            } catch (Exception exception) {
                Log.e("SwipeGestureDetector", "", exception);
            }
        }
        // Always returns false, so the caller's own touch handling continues whether or not a
        // swipe fired.
        return false;
    }
}
