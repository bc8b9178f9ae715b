package com.fenlabex.view.emoticonview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Lays the items of an inner adapter out in rows of three, for a ListView that shows a grid.
 */
public class GridAdapter<A extends BaseAdapter> extends BaseAdapter {
	private static final int COLUMNS = 3;
	private Context mContext;
	private A mInner;

	public GridAdapter(Context context, A inner) {
		mContext = context;
		mInner = inner;
	}

	@Override
	public int getCount() {
		return (mInner.getCount() + COLUMNS - 1) / COLUMNS;
	}

	@Override
	public Object getItem(int position) {
		return mInner.getItem(position * COLUMNS);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(mContext);
		for (int i = 0; i < COLUMNS; i++) {
			int index = position * COLUMNS + i;
			View cell = index < mInner.getCount() ? mInner.getView(index, null, row) : new View(mContext);
			row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}
}
