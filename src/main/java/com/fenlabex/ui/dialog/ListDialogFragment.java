package com.fenlabex.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.fenlabex.view.R;

/**
 * A list of strings; a tap reports the item's text and position, then closes the dialog.
 */
public class ListDialogFragment extends BaseDialogFragment {
    public static String TAG = "list";
    private static String ARG_TITLE = "title";
    private static String ARG_ITEMS = "items";
    /**
     * Kept in a field, so a dialog that the system recreates reports nothing.
     */
    private ListDialogListener mListener;

    /**
     * title may be null: the dialog then has no title.
     */
    public static void show(FragmentManager fm, String title, String[] items, ListDialogListener listener) {
        ListDialogFragment dialog = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        dialog.setArguments(args);
        dialog.mListener = listener;
        dialog.show(fm, TAG);
    }

    @Override
    protected Builder build(Builder builder) {
        String title = getArguments().getString(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        final String[] items = getArguments().getStringArray(ARG_ITEMS);
        builder.setItems(new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, items), Gravity.NO_GRAVITY,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mListener != null) {
                            mListener.onListItemSelected(items[position], position);
                        }
                        dismiss();
                    }
                });
        return builder;
    }
}
