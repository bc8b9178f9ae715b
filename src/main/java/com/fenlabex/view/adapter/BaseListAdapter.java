package com.fenlabex.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One row per item of the data list. Each row is inflated from the item layout once and bound
 * through the holder that createHolder() makes for it.
 *
 * @param <Type> data type of a row
 */
public abstract class BaseListAdapter<Type> extends BaseAdapter {

	private int mItemLayoutId;
	private List<Type> mDataList;

	public void setItemLayoutId(int itemLayoutId) {
		mItemLayoutId = itemLayoutId;
	}

	/**
	 * Does not redraw; callers call notifyDataSetChanged() afterwards.
	 */
	public void setDataList(List<Type> dataList) {
		mDataList = dataList;
	}

	public List<Type> getDataList() {
		return mDataList;
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutId, parent, false);
			BaseHolder holder = createHolder();
			holder.init(convertView);
			convertView.setTag(holder);
		}
		BaseHolder holder = (BaseHolder) convertView.getTag();
		holder.setView(position, mDataList.get(position));
		return convertView;
	}

	protected abstract BaseHolder createHolder();

	public abstract class BaseHolder {
		protected abstract void init(View view);

		/**
		 * Binds a row; by default hands over to setView(item, position).
		 */
		protected void setView(int position, Type item) {
			setView(item, position);
		}

		protected void setView(Type item, int position) {
		}
	}
}
