/*
 * Lists country-code entries with section headers and supports substring filtering. A snapshot of
 * the starting list is copied into cloneDataList. resetData rebuilds the caller's list in place
 * from that snapshot and recomputes headArray, which holds one catalog value per visible row.
 * getView compares neighbouring headArray values to decide where a header appears.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;

public class ContryCodeListViewAdapter extends BaseAdapter {

	/**
	 * This is the caller's own list, cleared and refilled by resetData, so the List passed in must
	 * support clear and add.
	 */
	private List dataList;
	private Context ctx;
	private int[] headArray;
	private String filterText;
	private List cloneDataList = new ArrayList();

	public ContryCodeListViewAdapter(Context context, List list) {
		ctx = context;
		dataList = list;
		copyDataList();
		initCodeMapValues();
	}

	private void copyDataList() {
		int l = dataList.size();
		for (int i = 0; i < l; i++) {
			cloneDataList.add(dataList.get(i));
		}
	}
	/**
	 * Must be rerun every time dataList changes, because getView indexes headArray by row
	 * position.
	 */
	private void initCodeMapValues() {
		headArray = new int[dataList.size()];
		int m = dataList.size();
		for (int i = 0; i < m; i++) {
			headArray[i] = ((ContryCodeItemData)dataList.get(i)).catalog();
		}
	}


	/**
	 * A null filter leaves everything untouched. Name and code are matched against the trimmed
	 * filter as typed, and pinyin against its upper-cased form. For example, " us " becomes "us"
	 * and matches a pinyin containing "US". A blank filter keeps every entry, since contains("")
	 * is true.
	 */
	public final void resetData(String filter) {
		if (null != filter) {
			filterText = filter.trim();
			dataList.clear();
			int k = cloneDataList.size();
			for (int i = 0; i < k; i++) {
				if (((ContryCodeItemData)cloneDataList.get(i)).name().contains(filterText) || ((ContryCodeItemData)cloneDataList.get(i)).pinyin().contains(filterText.toUpperCase()) || ((ContryCodeItemData)cloneDataList.get(i)).code().contains(filterText)) {
					dataList.add(cloneDataList.get(i));
				}
			}
			initCodeMapValues();
			super.notifyDataSetChanged();
		}
	}

	public final int[] getHeadArray() {
		return headArray;
	}

	@Override
	public final int getCount() {
		return dataList.size();
	}

	@Override
	public final Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ContryCodeItemData data = (ContryCodeItemData) getItem(position);
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.country_code_item, null);
			ItemViews iv = new ItemViews();
			iv.catalog = convertView.findViewById(R.id.catalog_view);
			iv.catalogText = (TextView) convertView
					.findViewById(R.id.catalog_text);
			iv.nick = (TextView) convertView.findViewById(R.id.contactitem_nick);
			iv.sig = (TextView) convertView
					.findViewById(R.id.contactitem_signature);
			convertView.setTag(iv);
		}

		final ItemViews iv = (ItemViews) convertView.getTag();
		// A header appears on the first row and wherever the catalog value differs from the row
		// above. The value is cast to a char for the header text, so 65 would show "A".
		if (position == 0 || (position > 0 && headArray[position] != headArray[position - 1])) {
			iv.catalog.setVisibility(View.VISIBLE);
			iv.catalogText.setText(String.valueOf((char)headArray[position]));
		} else {
			iv.catalog.setVisibility(View.GONE);
		}

		iv.nick.setText(data.name());
		iv.sig.setText(data.code());
		return convertView;
	}

	final class ItemViews {
		public TextView nick;
		public TextView sig;
		public View catalog;
		public TextView catalogText;
	}
}
