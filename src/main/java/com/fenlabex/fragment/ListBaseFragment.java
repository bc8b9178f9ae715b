/*
 * Hosts a list with a search bar and an alphabet scroll bar, leaving row views, search matching
 * and sort keys to subclasses. configListUI must run first: it builds the inner adapter over the
 * caller's list and adds the search header. It also wires the scroll bar callback, the text
 * watcher and the clear button. Typing filters that same list in place through the adapter's
 * private copy, then recomputes per-row sort keys. Alphabet taps use those keys to jump the list.
 */
package com.fenlabex.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.ui.AlphabetScrollBar;
import com.fenlabex.ui.IAlphabetScrollBarListenter;
import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ListBaseFragment extends DigiBaseFragment {
	public static final String SORT_KEY = "sort_key";
	protected ListView mListView;
	protected EditText mSearchEditText;
	private BaseContactListAdapter mAdapter;
	private List mDataList;
	private AlphabetScrollBar mScrollBar;
	private BaseListhScrollKeyChangedListener selectCallBack;
	protected String mSearchKey;
	protected ImageView mClearButton;
	private boolean mIsShowCleanButton;

	public ListView getListView() {
		return mListView;
	}

	public BaseContactListAdapter getListViewAdapter() {
		return mAdapter;
	}

	public List getDataList() {
		return mDataList;
	}

	/**
	 * Swaps in a new list only when an adapter, a current list and a different non-null list all
	 * exist. Passing the same list object is ignored; call notifyDataSetChanged to rebuild from
	 * it.
	 */
	public void updateDataList(List ls) {
		if (getListViewAdapter() == null) {
			return;
		}

		if (mDataList == null) {
			return;
		}

		if (ls == null) {
			return;
		}

		if (mDataList == ls) {
			return;
		}

		mDataList = ls;
		getListViewAdapter().changeDataList(mDataList);
	}

	public AlphabetScrollBar getAlphabetScrollBar() {
		return mScrollBar;
	}
    
	/**
	 * Filters by rebuilding refDataList from cloneDataList, so the list it was given is mutated.
	 * configListUI passes mDataList here, so the fragment's list shows only the filtered rows.
	 */
	public class BaseContactListAdapter extends BaseAdapter {
		private List refDataList;
		private List cloneDataList;
		/**
		 * One entry per visible row: the uppercased first character of its sort key, or 0 when the
		 * key is empty.
		 */
		private int[] sortKeyArray;

		public BaseContactListAdapter(Context context, List list) {
			refDataList = list;
			copyDataList();
			initSortKeys();
		}

		private void copyDataList() {
			int i = 0;
			int j = refDataList.size();
			cloneDataList = new ArrayList();

			for (; i < j; ++i) {
				cloneDataList.add(refDataList.get(i));
			}
		}

		/**
		 * Takes a full snapshot of the new list before any filtering, so later searches can
		 * restore rows removed by earlier ones.
		 */
		public void changeDataList(List list) {
			refDataList = list;
			copyDataList();
			initSortKeys();
			super.notifyDataSetChanged();
		}

		private void initSortKeys() {
			int i;
			int j;
			sortKeyArray = new int[refDataList.size()];
			i = refDataList.size();

			for (j = 0; j < i; ++j) {
				// getItemSortKey must not return null for any item, because length() is called on
				// the result.
				String sortkey = getItemSortKey(refDataList.get(j));
                
				if (sortkey.length() <= 0) {
					sortKeyArray[j] = 0;
				} else {
					String salpha = sortkey.toUpperCase();
					// For example, "zhang" becomes 'Z' and is stored as the int 90.
					sortKeyArray[j] = salpha.charAt(0);
				}
			}
		}

		/**
		 * Matching runs against the snapshot rather than the current rows, so shortening the key
		 * brings earlier rows back.
		 */
		public final void searchByKey(String key) {
			if (key == null) {
				return;
			}

			String lastSearchKey = key.trim();
			refDataList.clear();
			int i;
			int j;

			for (i = 0, j = cloneDataList.size(); i < j; ++i) {
				if (isSeachKeyMatch(cloneDataList.get(i), lastSearchKey)) {
					refDataList.add(cloneDataList.get(i));
				}
			}

			initSortKeys();
			super.notifyDataSetChanged();
		}

		public final int[] getSortKeys() {
			return sortKeyArray;
		}

		@Override
		public final int getCount() {
			return refDataList.size();
		}

		@Override
		public final Object getItem(int position) {
			return refDataList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}
	}

	protected abstract View getItemView(int position, View convertView,
			ViewGroup parent);

	protected abstract boolean isSeachKeyMatch(Object item, String key);

	/**
	 * Rebuilds the adapter from mDataList: it re-snapshots the list, recomputes sort keys and
	 * refreshes the view.
	 */
	public void notifyDataSetChanged() {
		mAdapter.changeDataList(mDataList);
	}

	/**
	 * The search symbol scrolls to the top. Any other letter selects the first row whose sort key
	 * equals its first character. The position is one past the adapter index to step over the
	 * header row. For example, keys [A, A, B] and "B" give i=2 and select position 3.
	 */
	private void setSelected(String keySelect) {
		if (getString(R.string.scroll_bar_search).equals(keySelect)) {
			mListView.setSelection(0);
			return;
		} else {
			int count;
			int i;
			int j = keySelect.charAt(0);
			int[] arr$ = mAdapter.getSortKeys();
			count = arr$.length;

			for (i = 0; i < count; ++i) {
				int skey = arr$[i];

				if (j == skey) {
					mListView.setSelection(i + 1);
					return;
				}
			}
		}
	}

	class BaseListhScrollKeyChangedListener implements IAlphabetScrollBarListenter {

		@Override
		public final void selected(String keySelect) {
			setSelected(keySelect);
		}
	}

	/**
	 * The default reads each item as a Map holding its key under SORT_KEY; override it for other
	 * item types.
	 */
	protected String getItemSortKey(Object value) {
		return (String) ((Map) value).get(SORT_KEY);
	}

	protected void configListUI(View root, ListView listView, List data) {
		configListUI(root, listView, data, true);
	}

	protected void configListUI(View root, ListView listView, List data,
			boolean isHeadNeedToAdd) {
		mListView = listView;
		// The adapter keeps this same list object, so searches change what getDataList returns.
		mDataList = data;

		mAdapter = new BaseContactListAdapter(getActivity(), mDataList);

		if (isHeadNeedToAdd) {
			View localView = View.inflate(getActivity(), R.layout.search_bar, null);
			mSearchEditText = (EditText) localView.findViewById(R.id.search_bar_et);
			mListView.addHeaderView(localView);
		}

		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.VISIBLE);
		mScrollBar = (AlphabetScrollBar) root
				.findViewById(R.id.address_scrollbar);

		if (null != mScrollBar) {
			selectCallBack = new BaseListhScrollKeyChangedListener();
			mScrollBar.setCallback(selectCallBack);
		}

		mSearchEditText.setSingleLine();
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mSearchKey = s.toString();
				mAdapter.searchByKey(s.toString());
				if (mIsShowCleanButton) {
					if (null != s && s.length() > 0) {
						mClearButton.setVisibility(View.VISIBLE);
					} else {
						mClearButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		// When enabled through setClearBtnIsShow, the watcher shows this button only while the
		// text is non-empty. Clicking it empties the field, which fires the watcher again and
		// re-filters.
		mClearButton = (ImageView) root.findViewById(R.id.clear_txt);
		mClearButton.setVisibility(View.INVISIBLE);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchEditText.setText("");
			}
		});
	}
	
	public void setClearBtnIsShow(boolean show) {
		mIsShowCleanButton = show;
	}
}
