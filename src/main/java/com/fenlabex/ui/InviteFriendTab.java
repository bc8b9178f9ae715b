/*
 * A frame that shows one of two children, normal or pressed, according to its state. Both children
 * are looked up in onFinishInflate, so setState works only after XML inflation with those ids.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlabex.view.R;

public class InviteFriendTab extends FrameLayout {
	static final int STATE_UNKNOW = 0;
	static final int STATE_NORMAL = 1;
	static final int STATE_PRESSED = 2;
	
	View mNormalView;
	View mPressedView;
	
	int mState;
	
	public InviteFriendTab(Context context, AttributeSet attrs) {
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
	
	/**
	 * The hidden child is set INVISIBLE and so keeps its space. STATE_UNKNOW and any other value
	 * return early, leaving mState and the views unchanged.
	 */
	public void setState(int state) {
		switch (state) {
		case STATE_NORMAL:
			mNormalView.setVisibility(View.VISIBLE);
			mPressedView.setVisibility(View.INVISIBLE);
			break;
		case STATE_PRESSED:
			mNormalView.setVisibility(View.INVISIBLE);
			mPressedView.setVisibility(View.VISIBLE);
			break;
		case STATE_UNKNOW:
		default:
			return;
		}
		mState = state;
	}
}
