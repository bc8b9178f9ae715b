/*
 * Two-state tab that swaps a normal child view and a pressed child view by visibility; DigiTabView
 * drives it through setState. mState starts at STATE_UNKNOW (0) until a valid state is set.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlabex.view.R;

public class DigiTab extends FrameLayout {
	
	static final int STATE_UNKNOW    = 0;
	static final int STATE_NORMAL    = 1;
	static final int STATE_PRESSED   = 2;
	
	int mState;
	View mNormalView;
	View mPressedView;
	
	public DigiTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onFinishInflate() {
	    super.onFinishInflate();
	    mNormalView = findViewById(R.id.normal_view);
	    mPressedView = findViewById(R.id.pressed_view);
	}
	
	public int getState() {
		return mState;
	}
	
	public void setState(int state) {
		// Any value other than NORMAL or PRESSED returns early and leaves both views and mState
		// unchanged.
		switch (state) {
		case STATE_NORMAL:
			mNormalView.setVisibility(View.VISIBLE);
			mPressedView.setVisibility(View.INVISIBLE);
			break;
		case STATE_PRESSED:
			mNormalView.setVisibility(View.INVISIBLE);
			mPressedView.setVisibility(View.VISIBLE);
			break;
		default:
			return;
		}
		
		mState = state;
	}
}
