/*
 * Emoticon edit text that, when told to reserve space for a mark, makes room for it while
 * measuring. Each pass first restores the padding captured at construction. It then widens
 * single-line text if the result still fits. Otherwise, or when the last of several lines is too
 * full, it adds bottom padding and measures again.
 */
package com.fenlabex.view.modules;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ChatFaceEditText extends FaceEditText{
	private boolean isReserveSpaceForMark = false;
    public ChatFaceEditText(Context context) {
        super(context);
        init();
    }

    public ChatFaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatFaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private int defaultPaddingLeft;
    private int defaultPaddingTop;
    private int defaultPaddingRight;
    private int defaultPaddingBottom;
    private void init(){
        setImageAlign(0);
        defaultPaddingLeft = getPaddingLeft();
        defaultPaddingTop = getPaddingTop();
        defaultPaddingRight = getPaddingRight();
        defaultPaddingBottom = getPaddingBottom();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without this reset, bottom padding from an earlier pass would stay even after the text
		// no longer needs it.
		setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if(isReserveSpaceForMark){
			// At density 2, the 25, 12 and 15 dp values become 50, 24 and 30 px.
			int markWidthOnLine = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
			int markWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			int markHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			Layout layout = getLayout();
			int count = layout.getLineCount();
			int lastLineIndex = count - 1;
			int viewWidht = getMeasuredWidth();
			if(count == 1){
				// Example at density 2: 200 px measured plus 50 is 250, which exceeds a spec size
				// of 240, so bottom padding is used instead.
				int newWidth = getMeasuredWidth() + markWidthOnLine;
	            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
				if(newWidth > maxWidth){
					setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, markHeight);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}else{
					setMeasuredDimension(newWidth, getMeasuredHeight());
				}
			}else{
				float lastLineWidth = layout.getLineWidth(lastLineIndex);
				// The mark fits on the last line only within the width the text already measured
				// to, not the spec size.
				boolean showInLastLine = (lastLineWidth + markWidth <= viewWidht);
				if(!showInLastLine){
					setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, markHeight);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
    	}
    }
    
    /**
     * Only stored; it takes effect on the next measure pass, which this setter does not request.
     */
    public void setReserveSpaceForMark(boolean isReserveSpaceForMark){
    	this.isReserveSpaceForMark = isReserveSpaceForMark;
    }
}
