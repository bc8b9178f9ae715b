/*
 * Base screen that lists notification entries. onCreate reads a notification id from the intent
 * extras, requests its details through NetworkEngine, and binds a NotiListAdapter to the list
 * view. The adapter takes its count and items from mNotiList and hands row creation to the
 * subclass's abstract getView. When the response comes back, an error shows an alert. Otherwise
 * each entry's user is added to UserInfoManager, mNotiList is replaced, and the adapter is told to
 * refresh.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.JNotiList;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public abstract class BaseNotiActivity extends DigiBaseActivity {

    public enum IntentParam {
        NotiId,
    }

    protected JNotiList mNotiList = new JNotiList();
    private String mNotiId;
    protected NotiListAdapter mAdapter;
    private ListView mListView;

    @Override
    protected int getContentViewLayout() {
        return R.layout.noti_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras the request is skipped and the list starts empty; a null or empty id ends
        // onCreate at the return below.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            mNotiId = data.getString(IntentParam.NotiId.name());
            if (mNotiId == null || mNotiId.equals("")) {
                return;
            }

            new GetNotiDetailTask().execute(mNotiId);
        }

        mListView = (ListView) findViewById(R.id.friend_list_view);
        mListView.setScrollingCacheEnabled(false);

        mAdapter = new NotiListAdapter();
        mListView.setAdapter(mAdapter);
    }

    protected abstract View getView(int position, View convertView,
            ViewGroup parent);

    class NotiListAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return BaseNotiActivity.this.getView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return mNotiList.list.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotiList.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the user id of each entry, so every entry needs a non-null user here.
            return mNotiList.list.get(position).user.getId();
        }

    }
    class GetNotiDetailTask {

        /**
         * This runs on the calling thread: execute just passes the id array to doInBackground,
         * which uses only its first element.
         */
        public void execute(String... info) {
            doInBackground(info);
        }

        protected void doInBackground(String... info) {
            NetworkEngine.getSingleton().getNotificationDetail(
                    info[0], new DigiJsonHttpResponseHandler() {

                        @Override
                        public void onFinish(FastJSONObject content) {
                            onPostExecute(content);
                        }
                    });
        }

        protected void onPostExecute(FastJSONObject result) {
            // A null response, or one carrying a system error code, shows an alert with the
            // message from ERROR_CODE and leaves the current list unchanged.
            if (result == null
                    || ERROR_CODE.hasSystemErrorCode(result)) {
                DialogBuilder.alert(BaseNotiActivity.this,
                        ERROR_CODE.getSystemErrorMsg(
                                getApplicationContext(), result),
                        getString(R.string.app_tip)
                );
            } else {
                JNotiList mNetNotiList = new JNotiList();
                mNetNotiList.setJSONObject(result);
                if (result != null) {
                    for (int i = 0; i < mNetNotiList.list.size(); i++) {
                        UserInfoManager.getSingleton().addUser(mNetNotiList.list.get(i).user);
                    }
                }
                // The new list replaces the old one as a whole rather than merging with it, and
                // notifyDataSetChanged makes the adapter re-read its size and items.
                mNotiList = mNetNotiList;
                mAdapter.notifyDataSetChanged();
            }
        }

    }

}
