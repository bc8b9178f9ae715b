/*
 * Provides a base activity for a list screen that can be searched and indexed by letter. A
 * subclass calls configListUI with its ListView and data list; this builds the adapter, can add a
 * search-bar header, links the optional alphabet scroll bar and sets up the clear button. Each
 * text change re-filters the adapter. The adapter keeps a full snapshot of the items and refills
 * the shared list in place with the items that pass the subclass's isSeachKeyMatch, then rebuilds
 * its first-letter keys. Subclasses supply the row views and the match rule; by default, items are
 * Maps holding a "sort_key" entry.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContactListBaseActivity extends DigiBaseActivity {
    protected ListView listView;
    private BaseContactListAdapter listViewAdapter;
    private List dataList;
    private boolean showCleanBtn = false;
    private BaseListhScrollKeyChangedListener selectCallBack;

    public ListView getListView() {
        return listView;
    }

    public BaseContactListAdapter getListViewAdapter() {
        return listViewAdapter;
    }

    public List getDataList() {
        return dataList;
    }

    /**
     * The list is replaced only when the adapter and the current list exist, the new list is
     * non-null, and it is a different object. Passing the same list after editing it in place
     * changes nothing here, so notifyDataSetChanged must be used instead.
     */
    public void updateDataList(List ls) {
        if (getListViewAdapter() != null && this.dataList != null && ls != null && this.dataList != ls) {
            this.dataList = ls;
            getListViewAdapter().changeDataList(this.dataList);
        }
    }

    private AlphabetScrollBar alphabetScrollBar;

    public AlphabetScrollBar getAlphabetScrollBar() {
        return alphabetScrollBar;
    }

    /**
     * The key's first character is matched to the first position whose sort key has the same code.
     * The +1 skips position 0, where the search header sits when it has been added. For example,
     * keys [65,65,66] for A, A, B and key "B" give i=2, so the selection is 3. An unmatched letter
     * does not scroll, and the search key jumps to the header.
     */
    private void setSelected(String key) {

        if (!getString(R.string.scroll_bar_search).equals(key)) {
            char head = key.charAt(0);
            int[] sortKeys = listViewAdapter.getSortKeys();
            for (int i = 0; i < sortKeys.length; ++i) {
                if (head == sortKeys[i]) {
                    listView.setSelection(i + 1);
                    return;
                }
            }
        } else {
            listView.setSelection(0);
        }
    }

    public static final String SORT_KEY = "sort_key";
    protected String lastSearchKey;

    /**
     * Casts the item to a Map, so a subclass whose items are not Maps must override this method.
     */
    protected String getItemSortKey(Object object) {
        return (String) ((Map) object).get(SORT_KEY);
    }

    /**
     * @param srcObject  被搜索的对象
     * @param searchText 输入框内容
     * @return 是否符合搜索条件
     */
    protected abstract boolean isSeachKeyMatch(Object srcObject, String searchText);

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    protected void configListUI(ListView lv, List ls) {
        configListUI(lv, ls, true);
    }

    protected EditText searchEditText;
    protected ImageView clearTxtBtn;

    /**
     * When isHeadNeedToAdd is false, searchEditText must already be assigned, because the code
     * below uses it without checking.
     */
    protected void configListUI(ListView lv, List ls, boolean isHeadNeedToAdd) {
        listView = lv;
        dataList = ls;
        listViewAdapter = new BaseContactListAdapter(this, dataList);
        if (isHeadNeedToAdd) {
            View localView = View.inflate(this, R.layout.search_bar, null);
            searchEditText = (EditText) localView.findViewById(R.id.search_bar_et);
            listView.addHeaderView(localView);

        }
        listView.setAdapter(listViewAdapter);
        listView.setVisibility(View.VISIBLE);

        // The scroll bar is optional and is only wired when the layout contains it.
        this.alphabetScrollBar = (AlphabetScrollBar) this.findViewById(R.id.address_scrollbar);
        if (alphabetScrollBar != null) {
            selectCallBack = new BaseListhScrollKeyChangedListener();
            alphabetScrollBar.setCallback(selectCallBack);
        }

        searchEditText.setSingleLine();
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The field keeps the raw text, while the adapter trims its own copy before
                // matching.
                lastSearchKey = charSequence.toString();
                listViewAdapter.searchByKey(charSequence.toString());
                if (showCleanBtn) {
                    if (charSequence != null && charSequence.length() > 0) {
                        clearTxtBtn.setVisibility(View.VISIBLE);
                    } else {
                        clearTxtBtn.setVisibility(View.INVISIBLE);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The layout must contain clear_txt. It starts hidden, and clicking it empties the field,
        // which runs the search again with an empty string through the watcher above.
        clearTxtBtn = (ImageView) findViewById(R.id.clear_txt);
        clearTxtBtn.setVisibility(View.INVISIBLE);
        clearTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setClearBtnIsShow(boolean isShow) {
        this.showCleanBtn = isShow;
    }

    class BaseListhScrollKeyChangedListener implements IAlphabetScrollBarListenter {
        public final void selected(String key) {
            setSelected(key);
        }
    }

    /**
     * 基础排序的ListAdapter 支持搜索
     */
    public class BaseContactListAdapter extends BaseAdapter {
        /**
         * This is the list being shown, and it is the same object the activity holds as dataList,
         * so filtering changes that list too.
         */
        private List refDataList;
        /**
         * Holds every item as of construction or the last changeDataList. Filtering always starts
         * from this snapshot, so a search can both narrow and widen the results.
         */
        private List cloneDataList;
        /**
         * Stores the upper-cased first character code of each shown item's sort key, by position,
         * with 0 for an empty key.
         */
        private int sortKeyArray[];

        public BaseContactListAdapter(Context context, List list) {
            this.refDataList = list;
            copyDataList();
            initSortKeys();
        }

        private void copyDataList() {
            int i = 0;
            cloneDataList = new ArrayList();
            for (int j = refDataList.size(); i < j; i++) {
                cloneDataList.add(refDataList.get(i));
            }
        }

        public void changeDataList(List list) {
            this.refDataList = list;
            copyDataList();
            initSortKeys();
            super.notifyDataSetChanged();
        }

        /**
         * For example, a sort key of "bob" becomes 'B', which is stored as 66.
         */
        private void initSortKeys() {
            sortKeyArray = new int[refDataList.size()];
            int i = 0;
            for (int j = refDataList.size(); i < j; i++) {
                String s = getItemSortKey(refDataList.get(i));
                if (s.length() <= 0) {
                    sortKeyArray[i] = 0;
                } else {
                    sortKeyArray[i] = s.toUpperCase().charAt(0);
                }
            }

        }

        /**
         * Null text is ignored. Otherwise the shown list is cleared and refilled from the
         * snapshot, and the letter keys are rebuilt, so they match the filtered positions.
         */
        public final void searchByKey(String text) {
            if (text != null) {
                String lastSearchKey = text.trim();
                refDataList.clear();
                for (int i = 0, j = cloneDataList.size(); i < j; i++) {
                    if (ContactListBaseActivity.this.isSeachKeyMatch(cloneDataList.get(i), lastSearchKey)) {
                        refDataList.add(cloneDataList.get(i));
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
            return this.refDataList.size();
        }

        public final Object getItem(int position) {
            return this.refDataList.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        /**
         * Row rendering is delegated to the subclass, and positions index into the filtered list.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            return ContactListBaseActivity.this.getItemView(position, convertView, parent);
        }
    }


    /**
     * Redraws the list only; it does not refresh the snapshot or the letter keys.
     */
    public void notifyDataSetChanged() {
        listViewAdapter.notifyDataSetChanged();
    }
}
