/*
 * Abstract activity base that shows a settings screen as one ListView whose rows are defined
 * entirely by subclass hooks. Subclasses compute their row positions and call setListItemCount
 * from initItemIndexsAndCount, report each position's row type and enabled state, bind each row
 * view, and set the click listener. onCreate registers a receiver for the broadcast ids the
 * subclass lists, and each such broadcast, like each onResume, recomputes the indexes and redraws
 * the rows. Progress dialog show and dismiss requests are posted to a handler that holds the
 * activity only weakly.
 */
package com.fenlabex.settings.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fenlabex.view.activity.DigiBaseActivity;

import java.lang.ref.WeakReference;

public abstract class BaseSettingsActivity extends DigiBaseActivity {
    public final static int LIST_ITEM_INDEX_UNAVAILABLE = -1;

    /**
     * Created in the constructor, so showProgress and dismissProgress work even before onCreate.
     */
    MyHandler<BaseSettingsActivity> mHandler;
    AdapterView.OnItemClickListener mOnItemClickListener;

    private ListView mLvSettings;
    /**
     * Written only through setListItemCount, normally from initItemIndexsAndCount; getCount
     * reports it directly.
     */
    private int mListItemCount;
    private BaseAdapter mSettingsAdapter;
    Dialog mProgressDialog;
    private BroadcastCenter.Receiver mReceiver;

    /**
     * Every adapter question is forwarded to the activity's abstract hooks; a row's position
     * doubles as its item and its id.
     */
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
            // A negative type skips inflation and binding, and the incoming convertView is
            // returned unchanged.
            int itemViewType = getItemViewType(position);
            if (itemViewType >= 0) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                    // View types are ListItemType ordinals, so each must be below values().length,
                    // the count getViewTypeCount reports; a recycled convertView therefore already
                    // has the layout for its type.
                    convertView = SettingsViewUtility.inflateListItem(layoutInflater,
                            SettingsViewUtility.ListItemType.values()[itemViewType]);
                    // Padding is added only when a row is first inflated, so recycled rows do not
                    // accumulate it.
                    if ((!(BaseSettingsActivity.this instanceof SettingsMainActivity))) {
                        final int itemType = getAdapterItemViewType(position);
                        if (itemType != SettingsViewUtility.ListItemType.TITLE_DIVIDER.ordinal()
                                && itemType != SettingsViewUtility.ListItemType.TITLE.ordinal()
                                && itemType != SettingsViewUtility.ListItemType.SIMPLE_DIVIDER.ordinal()) {
                            // Extra vertical padding (in dp) for regular items outside the main settings screen
                            final float scale = convertView.getContext().getResources().getDisplayMetrics().density;
                            final int APPEND_PADDIN_DP = 14;
                            // Converts dp to pixels with rounding: density 2.0 gives 14 × 2 + 0.5
                            // = 28.5, cast to 28 px; density 1.5 gives 21.5, cast to 21 px.
                            final int APPEND_PADDING = (int) (APPEND_PADDIN_DP * scale + 0.5f);
                            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() + APPEND_PADDING,
                                    convertView.getPaddingRight(), convertView.getPaddingBottom() + APPEND_PADDING);
                        }
                    }
                }

                // Binding runs for both new and recycled views, so the subclass must set every
                // part of the row each time.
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
            return BaseSettingsActivity.this.getAdapterItemViewType(position);
        }
    }

    public BaseSettingsActivity() {
        super();
        mHandler = new MyHandler<BaseSettingsActivity>(this);
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.settings_listview_layout;
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The receiver is registered before the list exists; a broadcast in that gap reaches
        // invalidateListItemViews, which does nothing while mLvSettings is null.
        addObservers();
        initActionBar();
        // Indexes and the row count must be ready before setAdapter, because the list reads
        // getCount as soon as the adapter is attached.
        initItemIndexsAndCount();
        mLvSettings = (ListView) findViewById(R.id.lv_settings);
        mLvSettings.setBackgroundColor(Color.WHITE);
        mSettingsAdapter = new SettingsAdapter();
        mLvSettings.setAdapter(mSettingsAdapter);
        // The subclass hook is expected to call the one-argument overload; otherwise the listener
        // passed on the next line is null.
        setOnItemClickListener();
        mLvSettings.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the rows on every resume, so values changed elsewhere while paused are picked
        // up.
        invalidateListItemViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from every BroadcastId rather than only those registered, so the registered
        // list need not be kept.
        for (BroadcastId broadcastId : BroadcastId.values()) {
            BroadcastCenter.getInstance().removeObserver(mReceiver, broadcastId);
        }
        super.onDestroy();
    }

    public abstract void initActionBar();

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
        if (mLvSettings != null) {
            initItemIndexsAndCount();
            // Rebuilds every visible row through getView, using whatever count
            // initItemIndexsAndCount just set.
            mLvSettings.invalidateViews();
        }
    }

    /**
     * One view type per ListItemType constant, matching the ordinals getView indexes with.
     */
    public int getAdapterItemViewTypeCount() {
        return SettingsViewUtility.ListItemType.values().length;
    }

    private void addObservers() {
        // A null array means the subclass wants no refresh broadcasts, and mReceiver then stays
        // null.
        BroadcastId[] broadcastIds = createInvalidateListItemReceiverActions();
        if (broadcastIds != null) {
            // One receiver is shared by all listed ids.
            mReceiver = new InvalidateViewsListItemReceiver();
            for (BroadcastId broadcastId : broadcastIds) {
                BroadcastCenter.getInstance().addObserver(mReceiver, broadcastId);
            }
        }
    }

    public abstract BroadcastId[] createInvalidateListItemReceiverActions();

    private void showProgressDialog() {
        // The null check keeps repeated show requests from stacking a second dialog.
        if (mProgressDialog == null) {
            mProgressDialog = DialogBuilder.showProgress(BaseSettingsActivity.this, getString(R.string.app_tip), getString(R.string.app_waiting),
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling routes through the handler, so the field is cleared
                            // exactly as on an explicit dismiss.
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
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
    }

    public void showProgress() {
        // Sending a message lets any thread ask for the dialog, while the handler runs the request
        // on the thread whose looper it bound to.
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
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * reachable.
     */
    private static class MyHandler<K_Activity extends BaseSettingsActivity>
            extends Handler {

        public static final int MSG_WHAT_PROGRESSBAR_SHOW = 1;
        public static final int MSG_WHAT_PROGRESSBAR_DISMISS = 2;

        WeakReference<K_Activity> mSettingsActivity;

        public MyHandler(K_Activity settingsMyProfileActivity) {
            mSettingsActivity = new WeakReference<K_Activity>(
                    settingsMyProfileActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_PROGRESSBAR_SHOW:
                    K_Activity settingsActivity = mSettingsActivity.get();
                    // If the activity has been collected, the message is simply dropped.
                    if (settingsActivity == null) break;
                    ((BaseSettingsActivity) settingsActivity).showProgressDialog();
                    break;
                case MSG_WHAT_PROGRESSBAR_DISMISS:
                    settingsActivity = mSettingsActivity.get();
                    if (settingsActivity == null) break;
                    ((BaseSettingsActivity) settingsActivity).dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    }
}
