package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root of the find-friends page: tells its listener when it or its window is shown or hidden.
 */
public class FindFriendsView extends LinearLayout {
	private OnVisibleChanagedListener mListener;

	public interface OnVisibleChanagedListener {
		void onVisiblityChanged(boolean visible);
	}

	public FindFriendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnVisibilityChangedListener(OnVisibleChanagedListener l) {
		mListener = l;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (mListener != null) {
			mListener.onVisiblityChanged(isShown());
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (mListener != null) {
			mListener.onVisiblityChanged(visibility == View.VISIBLE);
		}
	}
}
