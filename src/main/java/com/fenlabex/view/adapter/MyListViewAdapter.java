/*
 * Shared base for list adapters whose rows are maps of field names to values; subclasses supply
 * getView and use the inflater built from the given context.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

public abstract class MyListViewAdapter extends BaseAdapter {
	protected Context context;// 运行上下文
	protected List<Map<String, Object>> listItems;// 信息集合
	protected LayoutInflater inflater = null;
	protected int curIndex = 0;

	public MyListViewAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		listItems = items;
	}

	/**
	 * 获取listItems的个数
	 */
	public int getCount() {
		int nReturn = 0;
		// A null item list counts as zero rows rather than failing.
		if (listItems != null) {
			nReturn = listItems.size();
		}
		return nReturn;
	}

	/**
	 * 获取listItems的某一项
	 */
	public Object getItem(int position) {
		Object objReturn = listItems.get(position);
		if (objReturn != null) {
			objReturn = listItems.get(position);
		}
		return objReturn;
	}

	/**
	 * 获取某一项的ID
	 */
	public long getItemId(int position) {
		// Each row's id is simply its position.
		return position;
	}
}
