/*
 * A wrap-content popup around a given view that dismisses itself on touches outside its bounds and
 * offers a typed lookup of item views in its content.
 */
package com.fenlabex.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenlabex.view.R;

public class MessagePopupWindow extends PopupWindow {
	@SuppressWarnings("deprecation")
	public MessagePopupWindow(View contentView) {
		super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Drawable win_bg = contentView.getContext().getResources()
				.getDrawable(R.drawable.mm_trans);
		this.setBackgroundDrawable(win_bg);
		this.setOutsideTouchable(true);
		this.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;
				// Consumes an outside touch only when it actually dismisses the popup; every other
				// event returns false and gets default handling.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (isShowing()) {
						dismiss();
						processed = true;
					}
				}
				return processed;
			}
		});
	}

	/**
	 * Null both when the id is absent and when the found view is of another type.
	 */
	public PopupWindowItemView getItemViewById(int id) {
		View temp = getContentView().findViewById(id);
		return (temp instanceof PopupWindowItemView) ? (PopupWindowItemView) temp
				: null;
	}
}
