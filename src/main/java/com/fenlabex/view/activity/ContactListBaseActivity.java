/*
 * Base for contact lists that can be searched and jumped through by initial letter. Subclasses
 * call configListUI with a ListView and a list of items (by default Maps holding a String under
 * SORT_KEY) and implement getItemView and isSeachKeyMatch. The adapter works on the caller's list
 * object and on a snapshot copy: searchByKey refills the caller's list with the matching snapshot
 * items. For each visible row the adapter stores the upper-cased first character of its sort key.
 * setSelected uses these to scroll to the first row with a given letter, reached through
 * BaseListhScrollKeyChangedListener.selected.
 */
package com.fenlabex.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContactListBaseActivity extends DigiBaseActivity
{

    /**
     * Map key read by the default getItemSortKey.
     */
    public static final String SORT_KEY = "sort_key";

    private BaseContactListAdapter listViewAdapter;
    private BaseListhScrollKeyChangedListener selectCallBack;
    /**
     * After configListUI this is the same object the adapter filters in place.
     */
    private List dataList;

    protected ListView listView;


    public ListView getListView()
    {
        return listView;
    }

    public BaseContactListAdapter getListViewAdapter()
    {
        return listViewAdapter;
    }

    public List getDataList()
    {
        return dataList;
    }

    /**
     * The list is only replaced when the adapter exists, both lists are non-null and the new one
     * is a different object; passing the same instance refreshes nothing, so use
     * notifyDataSetChanged for in-place edits.
     */
    public void updateDataList(List list)
    {
        if (getListViewAdapter() != null &&
                dataList != null && list != null && dataList != list)
        {
            dataList = list;
            getListViewAdapter().changeDataList(dataList);
        }
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    protected abstract boolean isSeachKeyMatch(Object item, String keyword);

    /**
     * selected is final and only forwards to the private setSelected.
     */
    class BaseListhScrollKeyChangedListener
    {

        public final void selected(String key)
        {
            setSelected(key);
        }
    }

    public class BaseContactListAdapter extends BaseAdapter
    {

        private List refDataList;
        /**
         * Snapshot of the items; searches filter from it, so a later search can bring back rows an
         * earlier one removed.
         */
        private List cloneDataList;
        private int[] sortKeyArray;

        public BaseContactListAdapter(Context context, List dataList)
        {
            refDataList = dataList;
            copyDataList();
            initSortKeys();
        }

        /**
         * Copies only references, so both lists hold the same item objects.
         */
        private void copyDataList()
        {
            int count = refDataList.size();
            cloneDataList = new ArrayList<Object>();
            for (int i = 0; i < count; i++)
            {
                cloneDataList.add(refDataList.get(i));
            }
        }

        public void changeDataList(List data)
        {
            refDataList = data;
            copyDataList();
            initSortKeys();
            super.notifyDataSetChanged();
        }

        /**
         * One entry per visible row: sort key "bob" gives 'B' (66), an empty key gives 0. A null
         * sort key throws at length().
         */
        private void initSortKeys()
        {
            sortKeyArray = new int[refDataList.size()];
            int count = refDataList.size();
            for (int i = 0; i < count; i++)
            {
                String sortkey = getItemSortKey(refDataList.get(i));
                if (sortkey.length() > 0)
                {
                    sortKeyArray[i] = sortkey.toUpperCase().charAt(0);
                }
                else
                {
                    sortKeyArray[i] = 0;
                }
            }
        }

        /**
         * A null key does nothing. Otherwise the trimmed key is matched against every snapshot
         * item, and the shared list is cleared and refilled, so the activity's dataList changes
         * too.
         */
        public final void searchByKey(String key)
        {
            if (key != null)
            {
                String lastSearchKey = key.trim();
                refDataList.clear();
                int count = cloneDataList.size();
                for (int i = 0; i < count; i++)
                {
                    if (isSeachKeyMatch(cloneDataList.get(i), lastSearchKey))
                    {
                        refDataList.add(cloneDataList.get(i));
                    }
                }
                initSortKeys();
                super.notifyDataSetChanged();
            }
        }

        public final int[] getSortKeys()
        {
            return sortKeyArray;
        }

        public final int getCount()
        {
            return refDataList.size();
        }

        public final Object getItem(int position)
        {
            return refDataList.get(position);
        }

        /**
         * The position is the id, so ids shift after each search.
         */
        public final long getItemId(int position)
        {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent)
        {
            return getItemView(position, convertView, parent);
        }
    }

    /**
     * Default for Map items; other item types must override this, or the casts fail.
     */
    protected String getItemSortKey(Object item)
    {
        return (String) ((Map) item).get(SORT_KEY);
    }

    protected void configListUI(ListView listView, List dataList)
    {
        configListUI(listView, dataList, true);
    }

    protected void configListUI(ListView lv, List ls, boolean isHeadNeedToAdd)
    {
        this.listView = lv;
        this.dataList = ls;
        // The adapter wraps this same list object and snapshots it at once.
        listViewAdapter = new BaseContactListAdapter(this, dataList);
        listView.setAdapter(listViewAdapter);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setClearBtnIsShow(boolean isSHow)
    {
    }

    /**
     * The key's first character is compared as given against the stored upper-case codes: "C" (67)
     * against [65, 67, 67] stops at index 1, selecting row 2 with one header. A letter with no
     * match leaves the selection unchanged.
     */
    private void setSelected(String key)
    {
        if (!getString(R.string.scroll_bar_search).equals(key))
        {
            int c = key.charAt(0);
            int[] sortkeys = listViewAdapter.getSortKeys();
            for (int i = 0; i < sortkeys.length; i++)
            {
                if (c == sortkeys[i])
                {
                    // The match index plus any header rows is selected.
                    listView.setSelection(i + listView.getHeaderViewsCount());
                    return;
                }
            }
        }
        else
        {
            // The search entry of the scroll bar jumps to the top of the list.
            listView.setSelection(0);
        }
    }

    public void notifyDataSetChanged()
    {
        listViewAdapter.notifyDataSetChanged();
    }
}
