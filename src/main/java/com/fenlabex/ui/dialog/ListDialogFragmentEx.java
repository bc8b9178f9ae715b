/*
 * Generic base for list dialogs: a subclass builds the row view for each position, and a tap
 * reports the clicked item and its position to a listener, then dismisses the dialog. The listener
 * lives in a static field and is resolved in onActivityCreated from the target fragment first,
 * else the activity. build hands the adapter returned by getAdapter to the builder. The default
 * adapter reads mDataList and passes row creation to the abstract getView.
 */
package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class ListDialogFragmentEx<Type> extends BaseDialogFragment {
    public static String TAG = "list";
    /**
     * Static and shared by all instances; it is set only in onActivityCreated.
     */
    private static OnListItemClickListener mListener;
    private static String ARG_TITLE = "title";
    /**
     * Backing data for the default adapter; it is empty when the fragment is constructed.
     */
    private List<Type> mDataList = new LinkedList<Type>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof OnListItemClickListener) {
            mListener = (OnListItemClickListener) targetFragment;
        } else {
            if (getActivity() instanceof OnListItemClickListener) {
                mListener = (OnListItemClickListener) getActivity();
            }
        }
    }

    @Override
    public Builder build(Builder builder) {
        builder.setTitle(getTitle());
        final BaseAdapter adapter = getAdapter();
        // The adapter is final so the click callback can read the item at the clicked position
        // from the same adapter the list shows.
        builder.setItems(adapter, Gravity.NO_GRAVITY, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener, a tap does nothing and the dialog stays open.
                if (mListener != null) {
                    mListener.onListItemSelected(adapter.getItem(position), position);
                    dismiss();
                }
            }
        });
        return builder;
    }

    private String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    /**
     * Subclasses may override this to supply their own adapter; the click handler then reports
     * that adapter's getItem result.
     */
    protected BaseAdapter getAdapter() {
        return new MyAdapter();
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ListDialogFragmentEx.this.getView(position, convertView, parent);
        }
    }


    /**
     * Builds the row for a position; the default adapter calls it with the same arguments Android
     * passes to the adapter.
     */
    protected abstract View getView(int position, View convertView, ViewGroup parent);

    public interface OnListItemClickListener {
        public void onListItemSelected(Object item, int which);
    }
}
