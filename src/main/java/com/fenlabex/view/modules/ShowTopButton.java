package com.fenlabex.view.modules;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.view.R;

/**
 * The "Show ... Top" bar at the head of a hot list: one line of text (R.id.top_title_text) that
 * the list fills in; a tap opens the list's top page.
 */
public class ShowTopButton extends LinearLayout {
	public ShowTopButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		TextView text = new TextView(context);
		text.setId(R.id.top_title_text);
		text.setTextSize(16);
		addView(text);
	}
}
