/*
 * Wraps a content-sized PopupWindow around a layout inflated at construction, base_popup_window by
 * default. The add methods append a 0.5 dip separator, a text row or an icon-and-text row to the
 * root, which must be a ViewGroup, and return the new view to the caller. showAsDropDown makes the
 * window focusable and shows it below an anchor. A key listener on the content view closes the
 * popup when the menu key goes down.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class DigiPopupWindow {
	private PopupWindow mPopupWindow = null;
	private View mView = null;

	public DigiPopupWindow(Context context, int layout_id) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout_id, null);
		init(v);
	}

	public DigiPopupWindow(Context context) {
		this(context, R.layout.base_popup_window);
	}

	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	public View getContentView() {
		return mView;
	}

	/**
	 * Assumes construction succeeded; mPopupWindow is created in init, so it is non-null for every
	 * instance.
	 */
	public void dismiss() {
		mPopupWindow.dismiss();
	}

	private void init(View v) {
		mPopupWindow = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mView = v;
		Drawable win_bg = v.getContext().getResources().getDrawable(R.drawable.mm_trans);
		mPopupWindow.setBackgroundDrawable(win_bg);
		
		// Close the window when the "menu" button is pressed
		v.setFocusableInTouchMode(true);
		// The view is made focusable in touch mode just before this so it can receive key events.
		// The popup is dismissed only on the menu key's ACTION_DOWN and only while showing, and
		// returning false lets the event keep propagating.
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
		            if (mPopupWindow != null) {
		            	if (mPopupWindow.isShowing()) {
		            		mPopupWindow.dismiss();
		            	}
		            }
		        }
				return false;
			}
		});
	}

	public View addLine() {
		LayoutInflater inflater = LayoutInflater.from(mView.getContext());
		View view = inflater.inflate(R.layout.popup_window_line, null);
		ViewGroup v = (ViewGroup)mView;
		// The separator spans the full width and is 0.5 dip tall, converted to pixels through the
		// global context.
		v.addView(view, ViewGroup.LayoutParams.FILL_PARENT, Utils.dipToInt(GlobalContextHelper.getContext(), 0.5f));
		return view;
	}

	public View addTextItem(String text) {
		LayoutInflater inflater = LayoutInflater.from(mView.getContext());
		View view = inflater.inflate(R.layout.popup_window_text_item, null);
		TextView tv = (TextView)view.findViewById(R.id.popup_text);
		tv.setText(text);
		ViewGroup v = (ViewGroup)mView;
		// Rows are appended in call order, so items appear top to bottom in the order they are
		// added.
		v.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return view;
	}

	public View addIconTextItem(int resId, String text) {
		LayoutInflater inflater = LayoutInflater.from(mView.getContext());
		View view = inflater.inflate(R.layout.popup_window_icon_text_item, null);
		ImageView iconView = (ImageView)view.findViewById(R.id.popup_icon);
		iconView.setImageResource(resId);
		TextView tv = (TextView)view.findViewById(R.id.popup_text);
		tv.setText(text);
		ViewGroup v = (ViewGroup)mView;
		v.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return view;
	}

	public void showAsDropDown(View anchor, int x, int y) {
		// Focusable is set just before showing so the popup takes key focus, which the menu-key
		// listener needs in order to fire.
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAsDropDown(anchor, x, y);
	}
}
