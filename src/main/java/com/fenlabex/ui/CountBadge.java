/*
 * A FrameLayout badge that inflates count_badge into itself and shows a number in its count
 * TextView. The checked and unchecked backgrounds and the text color come from CountBadge styled
 * attributes. A count of zero or less hides the badge by scaling it to zero rather than by
 * changing its visibility.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenlabex.view.R;

public class CountBadge extends FrameLayout {
	/**
	 * A resource id of 0 clears the background; this is what is used when the attribute is
	 * missing.
	 */
	private int uncheckedCountBadge = 0;
	private int checkedCountBadge = 0;

	private TextView txtCount;
	private int countNum;

	/**
	 * Inflates the layout and sets txtCount with default attributes.
	 */
	public CountBadge(Context context) {
		super(context);
		init(null);
	}

	public CountBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private final void init(AttributeSet attrs) {
		int textColor = Color.BLACK;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.count_badge, this);
		// Styled indices 0, 1 and 2 hold the text color, the unchecked background and the checked
		// background, in that order.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CountBadge);
			uncheckedCountBadge = a.getResourceId(
					1, uncheckedCountBadge);
			checkedCountBadge = a.getResourceId(
					2, checkedCountBadge);

			textColor = a.getColor(0, textColor);

			a.recycle();
		}

		setBackgroundResource(uncheckedCountBadge);

		txtCount = (TextView) findViewById(R.id.count);
		txtCount.setTextColor(textColor);
		// Starting at count 0 means the badge is scaled to zero and invisible until a positive
		// count is set.
		setCount(0);
	}

	public int getCount() {
		return countNum;
	}

	public void setChecked(boolean isChecked) {
		if (isChecked) {
			setBackgroundResource(checkedCountBadge);
		} else {
			setBackgroundResource(uncheckedCountBadge);
		}
	}

	/**
	 * Negative input is stored as 0. A positive value is shown as decimal text and restores the
	 * full scale, e.g. setCount(7) shows "7".
	 */
	public void setCount(int num) {
		if (num <= 0) {
			countNum = 0;
			txtCount.setText("1");
			clear();
		} else {
			countNum = num;
			txtCount.setText(Integer.toString(countNum));
			showTxt();
		}
	}

	public void setTextSize(float size) {
		txtCount.setTextSize(size);
	}

	private void clear() {
		setScaleX(0.0F);
		setScaleY(0.0F);
	}

	private void showTxt() {
		setScaleX(1.0F);
		setScaleY(1.0F);
	}
}
