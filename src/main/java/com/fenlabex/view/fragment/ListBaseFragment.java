/*
 * Base fragment for sectioned, searchable lists: a subclass passes its ListView and row list to
 * configListUI, which wraps them in BaseContactListAdapter. The adapter draws rows through the
 * subclass's getItemView, filters them with isSeachKeyMatch, and keeps a first-letter array from
 * getItemSortKey that the list uses for section headers and for jumping to a letter.
 * updateDataList swaps in a new row list and refreshes the adapter.
 */
package com.fenlabex.view.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ListBaseFragment extends DigiBaseFragment {

    private BaseListhScrollKeyChangedListener selectCallBack;
    private BaseContactListAdapter mAdapter;
    /**
     * The list the adapter filters in place; it is the same object passed to configListUI or
     * updateDataList.
     */
    private List mDataList;
    protected ListView mListView;

    public static final String SORT_KEY = "sort_key";

    public ListView getListView() {
        return mListView;
    }

    public BaseContactListAdapter getListViewAdapter() {
        return mAdapter;
    }

    public List getDataList() {
        return mDataList;
    }

    public void updateDataList(List ls) {

        // Nothing happens before configListUI has made the adapter, or when the same list object
        // is passed again, so changes made in place to the current list need notifyDataSetChanged
        // instead.
        if (getListViewAdapter() != null && mDataList != null && ls != null && mDataList != ls) {
            mDataList = ls;
            getListViewAdapter().changeDataList(mDataList);
        }
    }

    private void setSelected(String key)
    {
        // The search label jumps to the top; any other key jumps to the first row whose stored
        // initial equals the key's first character, and no match leaves the list where it is.
        if (!getString(R.string.scroll_bar_search).equals(key)) {
            int c = key.charAt(0);
            int[] sortKeys = mAdapter.getSortKeys();
            for (int i = 0; i < sortKeys.length; i++) {
                if (c == sortKeys[i]) {
                    // The match at data index i is selected at list position i plus any header rows.
                    int cur = i + mListView.getHeaderViewsCount();
                    mListView.setSelection(cur);
                    break;
                }
            }
        } else {
            mListView.setSelection(0);
        }
    }

    /**
     * The default expects each row to be a Map holding SORT_KEY; subclasses with other row types
     * override it.
     */
    protected String getItemSortKey(Object o) {
        return (String) ((Map) o).get(SORT_KEY);
    }

    class BaseListhScrollKeyChangedListener {
        public final void selected(String key) {
            setSelected(key);
        }
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    protected abstract boolean isSeachKeyMatch(Object item, String key);

    protected void configListUI(View rootView, ListView lv, List ls) {
        configListUI(rootView, lv, ls, true);
    }

    /**
     * The header flag is accepted but not used here; only the list view, the data list and a new
     * adapter are set.
     */
    protected void configListUI(View rootView, ListView lv, List ls, boolean isHeadNeedToAdd)
    {

        mListView = lv;
        mDataList = ls;
        mAdapter = new BaseContactListAdapter(getActivity(), mDataList);

        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps two lists: refDataList, the shown list shared with the fragment, and cloneDataList, a
     * full snapshot that searches filter from.
     */
    public class BaseContactListAdapter extends BaseAdapter {
        private List cloneDataList;
        private List refDataList;
        /**
         * Holds one entry per shown row: the upper-cased first character of its sort key, or 0 for
         * an empty key.
         */
        private int[] sortKeyArray;

        public BaseContactListAdapter(Context context, List list) {
            refDataList = list;
            copyDataList();
            initSortKeys();
        }

        /**
         * A shallow copy: it holds the same row objects, so a search can clear refDataList and
         * rebuild it from this copy.
         */
        private void copyDataList() {
            final int old = refDataList.size();
            cloneDataList = new ArrayList();
            for (int i = 0; i < old; ++i) {
                cloneDataList.add(refDataList.get(i));
            }
        }

        /**
         * The snapshot and initials are rebuilt before the notify call, so getView never reads
         * stale letters for the new rows.
         */
        public void changeDataList(List list) {
            refDataList = list;
            copyDataList();
            initSortKeys();

            super.notifyDataSetChanged();
        }

        private void initSortKeys() {
            sortKeyArray = new int[refDataList.size()];
            int i = refDataList.size();
            for (int j = 0; j < i; j++) {
                String sortkey = getItemSortKey(refDataList.get(j));
                // A null sort key would throw here, so every row must return at least an empty
                // string.
                if (sortkey.length() <= 0)
                    sortKeyArray[j] = 0;
                else
                    sortKeyArray[j] = sortkey.toUpperCase().charAt(0);
            }
        }

        /**
         * A null key does nothing; any other key refills the shared list with the matching rows
         * from the snapshot, and a blank key brings back every row only if isSeachKeyMatch accepts
         * an empty string.
         */
        public final void searchByKey(String key) {
            if (key != null) {
                String lastSearchKey = key.trim();
                // Clears the caller's own list in place, so the fragment's data list shows the
                // filtered rows too.
                refDataList.clear();
                int i = cloneDataList.size();
                for (int j = 0; j < i; j++) {
                    if (isSeachKeyMatch(cloneDataList.get(j), lastSearchKey)) {
                        refDataList.add(cloneDataList.get(j));
                    }
                }

                initSortKeys();

                super.notifyDataSetChanged();
            }
        }

        public final int[] getSortKeys() {
            return sortKeyArray;
        }

        public final int getCount() {
            return refDataList.size();
        }

        public final Object getItem(int position) {
            return refDataList.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    }
}
