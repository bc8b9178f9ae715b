/*
 * Voice-level indicator for the recording popup. setLevelSource eases a volume, treated as a
 * percentage, toward each reported level and invalidates the view. onDraw then paints a
 * translucent circle whose size grows from the mic icon's width up to the view's width. When the
 * view is disabled, only the background colour is drawn.
 */
package com.fenlabex.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenlabex.view.R;
import com.fenlabex.view.modules.RecordPopupWindow;

public class DrawSoundView extends View implements RecordPopupWindow.VoiceLevelSource{

    private int mLevelSource = 0;
	/**
	 * Both background colours stay 0, fully transparent, because nothing in the class assigns
	 * them.
	 */
	private int mEnableBackgroundColor = 0;
	private int mDisableBackgroundColor = 0;
	
	private final int mLevelSize;
	private Paint mPaint;
    public DrawSoundView(Context context) {
        this(context, null);
    }

    public DrawSoundView(Context context, AttributeSet attributeset) {
        this(context, attributeset, 0);
    }

    public DrawSoundView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        
        int color;
    	color = Color.parseColor("#25666666");
    	
        // Width of the mic drawable in pixels, decoded once here; it sets the circle's diameter at
        // zero volume.
        mLevelSize = getBaseLevelSize();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);

    }
    
    
    @Override
	protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
	}
    
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
    
    int mCurrentVolume ;
	private void drawLevel(Canvas canvas,int radars) {
 			// The centre y also uses the width, so the circle sits at (width/2, width/2).
 			canvas.drawCircle(getWidth() / 2, getWidth() / 2, radars,
 					mPaint);
		
	}
	
	
    @Override
	public void onDraw(Canvas canvas) {
    	if(isEnabled()){
    		canvas.drawColor(mEnableBackgroundColor);
    		
			// The diameter scales linearly from mLevelSize to the full width and is then halved to
			// a radius: width 200, icon 40 and volume 50 give (160*50/100+40)/2 = 60.
			int radars = ((getWidth() - mLevelSize) * mCurrentVolume / 100 + mLevelSize) / 2;
			drawLevel(canvas, radars);
    	}else{
    		canvas.drawColor(mDisableBackgroundColor);
    	}
	}
    
    // Moves the displayed volume towards the new level by at most 10 per update
    @Override
	public void setLevelSource(int level) {
		mLevelSource = level;
		
		if(mLevelSource > mCurrentVolume){
			// For example, with current 30 and a new level of 75, it moves to 40 now and reaches
			// 75 after five calls.
			mCurrentVolume = Math.min(mLevelSource, mCurrentVolume + 10);
		}else{
			mCurrentVolume = Math.max(mLevelSource, mCurrentVolume - 10);
		}
		
		this.invalidate();
	}

    private int getBaseLevelSize(){
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rec_mic);
    	int size= bitmap.getWidth();
    	return size;
    }
}
