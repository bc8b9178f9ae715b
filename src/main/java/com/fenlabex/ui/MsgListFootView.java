/*
 * Shows a list footer that either offers to load more items or shows a loading text with an
 * animated progress image. init must run first: it binds the owning ListView and finds the child
 * views, and setState does nothing until a ListView is bound. setState and setVisibility share the
 * progress image's AnimationDrawable background, starting and stopping it as the footer changes
 * state or is hidden.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.view.R;

/**
 * Callers read getState to tell whether a load is already running.
 */
public class MsgListFootView extends LinearLayout {
	public static final int STATE_UNKNOW = 0;
	public static final int STATE_LOAD_MORE = 2;
	public static final int STATE_LOADING = 3;
	
	private int mState = STATE_UNKNOW;	
	
	private ListView mListParent;
	
	private TextView mTextView;
	
	private ImageView mProgressBar;
	
	public MsgListFootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getState()
	{
		return mState;
	}
	
	/**
	 * Only STATE_LOAD_MORE and STATE_LOADING are applied; any other value returns early, so mState
	 * keeps its old value.
	 */
	public void setState(int state) {
		if (mListParent == null)
			return;
		
		switch(state) {
		case STATE_LOAD_MORE:
			mTextView.setText(R.string.More);
			mProgressBar.setVisibility(View.GONE);
			// The progress image's background must be an AnimationDrawable, or this cast throws
			// ClassCastException.
			AnimationDrawable runningAnim = (AnimationDrawable)mProgressBar.getBackground();
			runningAnim.stop();
			break;
		case STATE_LOADING:
			mTextView.setText(R.string.app_loading);
			mProgressBar.setVisibility(View.VISIBLE);
			
			// start the animation slightly later, once the progress view is shown
			postDelayed(new Runnable(){
				@Override
				public void run() { 
					AnimationDrawable runningAnim = (AnimationDrawable)mProgressBar.getBackground();
					runningAnim.start();				
				}
			}, 10);
		
			break;
		default:
			return;
		}
		
		mState = state;
		
	}
	
	public ListView getListParent() {
		return mListParent;
	}

	public void setListParent(ListView mListParent) {
		this.mListParent = mListParent;
	}
	
	/**
	 * Must run after the footer layout is inflated, because it looks up the text and progress
	 * views among this view's children.
	 */
	public void init(ListView listParent) {
		setListParent(listParent);
		mTextView = (TextView) findViewById(R.id.pull_to_refresh_text);
		mProgressBar = (ImageView) findViewById(R.id.message_footer_pb);
	}
	
	/**
	 * Making the footer GONE also detaches it from the list and stops the animation. Any other
	 * visibility adds it back as a footer, but only when the list has no footer views at all.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if (visibility == View.GONE) {
			mListParent.removeFooterView(this);
			AnimationDrawable runningAnim = (AnimationDrawable)mProgressBar.getBackground();
			runningAnim.stop();
		} else {
			if (mListParent.getFooterViewsCount() <= 0)
				mListParent.addFooterView(this);
		}
	}
}
