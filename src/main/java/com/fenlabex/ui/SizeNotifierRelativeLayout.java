/*
 * Measures a RelativeLayout while tracking the tallest height it has been offered. From that it
 * judges whether something such as the soft keyboard has shrunk it, and tells a delegate each time
 * the height measure spec changes.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.fenlabex.utils.LogUtility;

public class SizeNotifierRelativeLayout extends RelativeLayout {
	
	public interface SizeNotifierRelativeLayoutDelegate {
		public void onBottomChanged(int bottom);
	}	

	/**
	 * Stores the last raw height measure spec, not a pixel position.
	 */
	private int mCurBottom;
    private SizeNotifierRelativeLayoutDelegate mDelegate;
    /**
     * Starts at 0 and only ever grows, so the first measure pass sets it.
     */
    private int mMaxHeight;
    private final static int MIN_INPUT_HEIGHT = 300;
    private boolean isFullScreen = false;

    public SizeNotifierRelativeLayout(Context context) {
        super(context);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDelegate(SizeNotifierRelativeLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        if(LogUtility.isEnable())
        	LogUtility.trace("newHeight:" + newHeight+ " mMaxHeight:"+mMaxHeight+" mCurBottom:" + mCurBottom + " heightMeasureSpec:"+heightMeasureSpec);
        // Example: with mMaxHeight 1920 and newHeight 1100 the gap is 820, at least 300, so the
        // layout is not full screen; at newHeight 1800 the gap is 120 and it is.
        if(newHeight > mMaxHeight)
        	mMaxHeight = newHeight;
        
        // the layout counts as full screen unless something (e.g. the soft input) took at least MIN_INPUT_HEIGHT
        isFullScreen = (mMaxHeight - newHeight) < MIN_INPUT_HEIGHT;
        if (mCurBottom != heightMeasureSpec) {
            mCurBottom = heightMeasureSpec;
            if (mDelegate != null) {
                // The delegate gets the packed measure spec, mode plus size, not a plain pixel
                // value.
                mDelegate.onBottomChanged(heightMeasureSpec);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public boolean isFullWindow() {
    	return isFullScreen;
    }
}
