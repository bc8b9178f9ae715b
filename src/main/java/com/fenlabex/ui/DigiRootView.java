/*
 * The root LinearLayout of an activity. It passes every touch event to a swipe detector when the
 * context implements the detector's listener. It then lets the linked DigiBaseActivity consume the
 * event when that activity has gestures enabled.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * activity的根view，用于拦截touch事件，实现界面的手势操作
 */
public class DigiRootView extends LinearLayout {
    private DigiBaseActivity base = null;
    private SwipeGestureDetector mSwipeGestureDetector;

    public void setBaseActivity(DigiBaseActivity activity) {
        base = activity;
    }

    public DigiRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(context instanceof SwipeGestureDetector.OnSwipeGestureListener) {
            mSwipeGestureDetector = new SwipeGestureDetector(context, (SwipeGestureDetector.OnSwipeGestureListener)context);
        }
    }

    public DigiRootView(Context context) {
        this(context, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	if(mSwipeGestureDetector != null) {
    		mSwipeGestureDetector.onTouchEvent(event);
    	}
        // If the activity's onTouch returns true, the children never see the event. Until
        // setBaseActivity is called, this step is skipped and events go straight to the children.
        if(base != null && base.getIsEnableGesture().booleanValue() && base.onTouch(this, event)) {
            return true;
        }else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming every event that reaches this view keeps the rest of the gesture stream
        // arriving here after ACTION_DOWN.
        return true;
    }
}
