/*
 * Count badge that starts hidden, shows a positive number, and hides again for zero or negative
 * values.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fenlabex.typeface.TypefaceTextView;

public class MsgHintTextView extends TypefaceTextView {
	public MsgHintTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVisibility(View.GONE);
	}

	public void setNum(int num) {
		if (num <= 0) {
			this.setVisibility(View.GONE);
		} else {
			this.setText("" + num);
			this.setVisibility(View.VISIBLE);
		}
	}
}
