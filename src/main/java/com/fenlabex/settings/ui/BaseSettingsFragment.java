/*
 * Abstract support-library Fragment version of the settings list base: it inflates the same list
 * layout, owns the adapter and row count, and hands row types, enabled state, binding and clicks
 * to subclass hooks. onCreate sets up the host's action bar and registers a receiver for the
 * subclass's broadcast ids, and onCreateView computes the indexes before attaching the adapter.
 * onResume and each broadcast recompute the rows and redraw them, and onDestroy unregisters every
 * stored receiver. Progress dialog requests go through a handler that holds the fragment weakly.
 */
package com.fenlabex.settings.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fenlabex.settings.util.SettingsViewUtility;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSettingsFragment extends Fragment {
    public final static int LIST_ITEM_INDEX_UNAVAILABLE = -1;

    MyHandler<BaseSettingsFragment> mHandler;
    AdapterView.OnItemClickListener mOnItemClickListener;

    private ListView mLvSettings;
    private int mListItemCount;
    private BaseAdapter mSettingsAdapter;
    Dialog mProgressDialog;
    /**
     * Kept as a list so every receiver created can be unregistered; each addReceivers call adds at
     * most one.
     */
    private List<BroadcastCenter.Receiver> mBroadcastReceivers;

    public BaseSettingsFragment() {
        super();
        // The handler binds to the looper of the thread constructing the fragment.
        mHandler = new MyHandler<BaseSettingsFragment>(this);
    }

    class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListItemCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same row logic as the activity base, except that no extra padding is added to
            // inflated rows.
            int itemViewType = getItemViewType(position);
            if (itemViewType >= 0) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(parent
                            .getContext());
                    convertView = SettingsViewUtility.inflateListItem(
                            layoutInflater,
                            SettingsViewUtility.ListItemType.values()[itemViewType]);
                }

                // Runs for new and recycled views alike, so the subclass must reset every part of
                // the row.
                initAdapterItemView(position, convertView);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return isAdapterItemEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return getAdapterItemViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return BaseSettingsFragment.this.getAdapterItemViewType(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is already attached here, since onAttach runs before onCreate.
        initActivityActionBar();
        addReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_listview_layout, container, false);
        if (view != null) {
            // Indexes and count must be set before setAdapter, because the list reads getCount on
            // attach.
            initItemIndexsAndCount();
            mLvSettings = (ListView) view.findViewById(R.id.lv_settings);
            mLvSettings.setBackgroundColor(Color.WHITE);
            mSettingsAdapter = new SettingsAdapter();
            mLvSettings.setAdapter(mSettingsAdapter);
            // The subclass hook must call the one-argument overload, or the listener passed next
            // is null.
            setOnItemClickListener();
            mLvSettings.setOnItemClickListener(mOnItemClickListener);
        } else {
            super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with addReceivers in onCreate, so receivers stay registered across view
        // re-creation.
        removeReceivers();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes rows on each resume to pick up settings changed while paused.
        invalidateListItemViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public abstract void initActivityActionBar();

    public abstract void initItemIndexsAndCount();

    public abstract boolean isAdapterItemEnabled(int position);

    public abstract int getAdapterItemViewType(int position);

    public abstract void initAdapterItemView(int position, View convertView);

    public abstract void setOnItemClickListener();

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public int getListItemCount() {
        return mListItemCount;
    }

    public void setListItemCount(int count) {
        mListItemCount = count;
    }

    public void invalidateListItemViews() {
        // Null until the first onCreateView; earlier broadcasts or calls have no effect.
        if (mLvSettings != null) {
            initItemIndexsAndCount();
            mLvSettings.invalidateViews();
        }
    }

    public int getAdapterItemViewTypeCount() {
        return SettingsViewUtility.ListItemType.values().length;
    }

    private void addReceivers() {
        if (mBroadcastReceivers == null) {
            // Created lazily and kept, so receivers from repeated onCreate calls share one list.
            mBroadcastReceivers = new ArrayList<BroadcastCenter.Receiver>();
        }
        // A null array registers nothing, leaving the list empty.
        BroadcastId[] broadcastIds = createInvalidateListItemReceiverActions();
        if (broadcastIds != null) {
            BroadcastCenter.Receiver receiver = new InvalidateViewsListItemReceiver();
            mBroadcastReceivers.add(receiver);
            for (BroadcastId broadcastId : broadcastIds) {
                BroadcastCenter.getInstance()
                        .addObserver(receiver, broadcastId);
            }
        }
    }

    private void removeReceivers() {
        if (mBroadcastReceivers != null) {
            for (BroadcastCenter.Receiver receiver : mBroadcastReceivers) {
                // Each receiver is removed from every BroadcastId, whether or not it was
                // registered for it.
                for (BroadcastId broadcastId : BroadcastId.values()) {
                    BroadcastCenter.getInstance().removeObserver(receiver, broadcastId);
                }
            }
            // Emptied so a later onCreate on the same instance does not unregister stale receivers
            // again.
            mBroadcastReceivers.clear();
        }
    }

    public abstract BroadcastId[] createInvalidateListItemReceiverActions();

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            // Uses the host activity as the dialog context; the null check prevents stacking a
            // second dialog.
            mProgressDialog = DialogBuilder.showProgress(getActivity(), getString(R.string.app_tip), getString(R.string.app_waiting),
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling is routed through the handler so the field gets cleared
                            // as on a normal dismiss.
                            mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_PROGRESSBAR_DISMISS);
                        }
                    });
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Thrown when the dialog's window is already detached; the field is cleared
                // regardless.
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
    }

    public void showProgress() {
        // Posting lets callers on any thread request the dialog; it is shown on the handler's
        // looper thread.
        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_PROGRESSBAR_SHOW);
    }

    public void dismissProgress() {
        mHandler.sendEmptyMessage(MyHandler.MSG_WHAT_PROGRESSBAR_DISMISS);
    }

    class InvalidateViewsListItemReceiver implements BroadcastCenter.Receiver {
        @Override
        public void onReceive(BroadcastId id, Object... args) {
            invalidateListItemViews();
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep a destroyed fragment
     * reachable.
     */
    private static class MyHandler<K_Fragment extends BaseSettingsFragment>
            extends Handler {

        public static final int MSG_WHAT_PROGRESSBAR_SHOW = 1;
        public static final int MSG_WHAT_PROGRESSBAR_DISMISS = 2;

        WeakReference<K_Fragment> mSettingsFragment;

        public MyHandler(K_Fragment settingsMyProfileActivity) {
            mSettingsFragment = new WeakReference<K_Fragment>(
                    settingsMyProfileActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both cases resolve the fragment from the weak reference at the moment the
                // message is handled.
                case MSG_WHAT_PROGRESSBAR_SHOW:
                    K_Fragment settingsActivity = mSettingsFragment.get();
                    ((BaseSettingsFragment) settingsActivity).showProgressDialog();
                    break;
                case MSG_WHAT_PROGRESSBAR_DISMISS:
                    settingsActivity = mSettingsFragment.get();
                    ((BaseSettingsFragment) settingsActivity).dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    }
}
