/*
 * Frame layout whose draw and onDraw catch any Throwable thrown while drawing and pass it to
 * LogUtility.warn instead of letting it propagate.
 */
package com.fenlabex.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fenlabex.utils.LogUtility;

public class OldFriendSpaceFrameLayout extends FrameLayout {

    public OldFriendSpaceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            LogUtility.warn(e);
        }
    }

    @Override
    public void draw(Canvas d) {
        // A failure here skips the rest of this frame's drawing for the view and its children.
        try {
            super.draw(d);
        } catch (Throwable e) {
           LogUtility.warn(e);
        }
    }
}
