/*
 * Shows a flat list of items as rows of several cells each, with one cell per id returned by
 * initSubViewIds. getCount reports the number of rows, and getView turns a row position into flat
 * indexes (row times column count plus column). Each recycled row carries a BaseHolder that keeps
 * the row's cell holders in column order. getItem and getRealItem take a flat index, not a row
 * position. Subclasses must supply the cell ids and createSubHolder, and the item layout id must
 * be set before the first getView.
 */
package com.fenlabex.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 *  多列列表
 *
 * @param <Type> 每一列的数据类型
 */
public abstract class BaseMultiColListAdapter<Type> extends BaseAdapter {

	private int mItemLayoutId;
	private int[] mSubViewIds;
	private List<Type> mDataList;

	protected BaseMultiColListAdapter(int itemLayoutId) {
		mItemLayoutId = itemLayoutId;
	}

	protected BaseMultiColListAdapter() {
	}

	public void setItemLayoutId(int itemLayoutId) {
		mItemLayoutId = itemLayoutId;
	}

	public void setDataList(List<Type> dataList){
		mDataList = dataList;
	}

	public List<Type> getDataList() {return mDataList;}
	
	public int[] getSubViewIds(){
		// The ids are fetched from the subclass once and cached, so initSubViewIds runs at most
		// once per adapter and later changes to its result are ignored.
		if (mSubViewIds == null) {mSubViewIds = initSubViewIds();}
		return mSubViewIds;
	}
	
	public abstract int[] initSubViewIds();
	
	public int getColNum(){
		return getSubViewIds().length;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (mDataList != null) {
			int dataCount = mDataList.size();
			int colNum = getColNum();
			// Rounds up so a partial last row still counts, e.g. 7 items in 3 columns gives 2 + 1
			// = 3 rows; a null data list gives 0 rows.
			count = dataCount / colNum + (((dataCount % colNum) == 0) ? 0 : 1);
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		if (mDataList != null && position < mDataList.size()) {
			return mDataList.get(position);
		}else {
			return null;
		}
	}

	/** The item at a flat index (row * columns + column), null past the end. */
	public Object getRealItem(int flatIndex) {
		return getItem(flatIndex);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final int[] subViewIds = getSubViewIds();
		// Cells and their holders are built only when there is no recycled view; a recycled view
		// reuses the holder stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Inflated with a null parent, so the root's layout parameters from the XML are not
			// applied against the list.
			convertView = inflater.inflate(mItemLayoutId, null);
			BaseHolder holder = createHolder();
			holder.init(convertView);
			convertView.setTag(holder);
			for (int viewId : subViewIds) {
				View subView = convertView.findViewById(viewId);
				BaseSubHolder subHolder = createSubHolder();
				subHolder.init(subView);
				subView.setTag(subHolder);
				// Holders are added in the order of the id array, which is the order the fill loop
				// below walks them.
				holder.addSubHolder(subHolder);
			}
		}
		BaseHolder holder = (BaseHolder) convertView.getTag();
		holder.setView();
		// First flat index of this row, e.g. row 2 with 3 columns starts at 6 and fills cells 6, 7
		// and 8.
		int i = position * getColNum();
        for (BaseSubHolder subHolder : holder.mSubHolders){
           // Past the end of the data getItem returns null, so the empty cells of a short last row
           // get a null item.
           Type info = (Type) getItem(i);
           subHolder.setView(i, info);
            i += 1;
        }
		return convertView;
	}
	
	protected BaseHolder createHolder() {
		return new BaseHolder();
	}
	
	protected abstract BaseSubHolder createSubHolder();
	
	public class BaseHolder {
		List<BaseSubHolder> mSubHolders = new LinkedList<BaseMultiColListAdapter<Type>.BaseSubHolder>();
		public void init(View view) {
		}

		public void setView() {
		}

		public void addSubHolder(BaseSubHolder subHolder) {
			mSubHolders.add(subHolder);
		}
	}
	
	protected abstract class BaseSubHolder {
		public abstract void init(View view);

		public abstract void setView(int position, Object info);
	}

}
