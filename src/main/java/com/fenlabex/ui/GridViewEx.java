package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that sits inside a ScrollView: it is as tall as all its rows, so the ScrollView scrolls
 * them with the rest of the form.
 */
public class GridViewEx extends GridView {
	public GridViewEx(Context context) {
		super(context);
	}

	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
