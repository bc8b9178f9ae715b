package com.fenlabex.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.NetworkEngine.NotifyBatchListener;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class NotificationManager
{
    private boolean isSuccess = true;
    private String error_msg = "";

    private long noti_pre = 0;
    private long noti_next = 0;
    private long temp_pre_id = 0;
    private long maxReadId = 0;
    private int mCount = 0;
    private int type;

    public ArrayList<NotiFeedBean> notiLocalFeeds = new ArrayList<NotiFeedBean>();
    private HashSet<Long> soleNotiSet = new HashSet<Long>();

    private NotifyBatchListener listener = null;
    private Boolean isLoading = false;
    private Boolean isEnd = false;
    private Context context;

    private static NotificationManager instance = null;

    private NotificationDatabaseHelper database = null;

    public long getMaxReadId()
    {
        return maxReadId;
    }

    public void setMaxReadId(long maxReadId)
    {
        this.maxReadId = maxReadId;
    }

    public NotificationManager()
    {
        context = GlobalContextHelper.getContext();
        database = new NotificationDatabaseHelper(context);
    }

    /**
     * Created lazily on first call and reused afterwards.
     */
    public static NotificationManager getSingleton()
    {
        if (instance == null)
            instance = new NotificationManager();
        return instance;
    }

    public DigiApplication getApp()
    {
        return (DigiApplication)context.getApplicationContext();
    }

    public void loadMore()
    {
        if (!isLoading)
        {
            isLoading = true;
            // Older pages are requested from the lowest held id with the "post" direction.
            type = 7;
            temp_pre_id = noti_pre;
            mCount = 20;
            onStartLoading();
        }
    }

    public void loadNew()
    {
        loadNew(null);
    }

    public void loadNew(NotifyBatchListener handler)
    {
        // Calls made while a request is outstanding are dropped; both callbacks clear isLoading,
        // but only the success path broadcasts NotificationsLoadFinished.
        if (!isLoading)
        {
            isLoading = true;
            // loadNew() without a handler stores null here, so a listener set earlier stops
            // receiving results.
            listener = handler;
            temp_pre_id = noti_next;
            mCount = 20;
            type = 6;
            onStartLoading();
        }
    }

    private void resetVar()
    {
        if (!isSuccess)
        {
            isSuccess = true;
            error_msg = "";
        }
    }

    public void forceLoadNew()
    {
        if (!isLoading)
        {
            isLoading = true;
            // Id 0 and count 0 are sent instead of the cached cursor, with the same "pre"
            // direction as loadNew.
            temp_pre_id = 0;
            mCount = 0;
            type = 9;
            onStartLoading();
        }
    }

    public void setLoadedFinished()
    {
        isLoading = false;
    }


    private void onStartLoading()
    {
        resetVar();
        NotifyBatchListener handler = new NotifyBatchListener()
        {
            @Override
            public void onGetSuccess(ArrayList<NotiFeedBean> m)
            {
                setLoadedFinished();

                if (m.size() > 0)
                    initNotiFeedFromNet(m);
                else
                    isEnd = true;

                checkNotifyNew();

                if (listener != null)
                {
                    listener.onGetSuccess(m);
                }
                feedbackUI();
            }

            @Override
            public void onGetError(int errorCode)
            {
                setLoadedFinished();
            }

        };
        NetworkEngine.getSingleton().getNotficationsListNew(temp_pre_id, mCount, getTypeStr(), handler);
    }

    private String getTypeStr()
    {
        String type_str = "pre";
        switch (type)
        {
            case 6:
            case 9:
                type_str = "pre";
                break;
            case 7:
                type_str = "post";
                break;
            default:
                break;
        }
        return type_str;
    }

    private void checkNotifyNew()
    {
        NotiFeedBean temp = null;
        int notiSize = notiLocalFeeds.size();
        for (int i = 0; i < notiSize; i++)
        {
            temp = notiLocalFeeds.get(i);
            // The walk runs from the newest item and stops at the first one already read, so older
            // items keep the flag they had before.
            if (temp.getId() <= maxReadId)
            {
                temp.setNew(false);
                break;
            }

            temp.setNew(true);
            // soleNotiSet accumulates unread ids across loads, so the badge count only drops when
            // clearNotiSet empties it.
            if (!soleNotiSet.contains(temp.getId()))
                soleNotiSet.add(temp.getId());
        }

        int num = soleNotiSet.size();
        FeedNotiInfo.getSingleton().setNotiFeedNum(num);

        if (num > 0)
        {
            String url = notiLocalFeeds.get(0).userBean.getProfile_image_url2();
            FeedNotiInfo.getSingleton().setLastNotificationImgUrl(url);
        }

        Bundle bundle = new Bundle();
        BroadcastCenter.getInstance().send(BroadcastId.OnNetNotifyFeeds, bundle);
    }

    private void initNotiFeedFromNet(ArrayList<NotiFeedBean> m)
    {
        NotiFeedBean temp = null;

        int size = m.size();
        long oldpre = 0, oldnext = 0;
        int notiSize = notiLocalFeeds.size();
        if (notiSize > 0)
        {
            oldnext = notiLocalFeeds.get(0).getId();
            oldpre = notiLocalFeeds.get(notiSize - 1).getId();
        }
        for (int i = 0; i < size; i++)
        {
            try
            {
                temp = m.get(i);
                // Items already in the list, or whose id lies inside the range the list already
                // spans, are skipped for both memory and database. Example: with ids 50 down to 40
                // held, 45 is dropped even if absent and 51 is added. On an empty list the range
                // is 0 to 0.
                if (!findInResultSet(temp) && !(temp.getId() >= oldpre && temp.getId() <= oldnext))
                {
                    notiLocalFeeds.add(temp);
                    database.insertBean(temp);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        Collections.sort(notiLocalFeeds);
        // The code treats index 0 as the highest id after sorting, so noti_next only grows and
        // noti_pre only shrinks; noti_pre below 1 means no lower bound has been recorded yet.
        if (notiLocalFeeds.get(0).getId() > noti_next)
            noti_next = notiLocalFeeds.get(0).getId();
        int lastIndex = notiLocalFeeds.size() - 1;
        if (noti_pre < 1 || notiLocalFeeds.get(lastIndex).getId() < noti_pre)
            noti_pre = notiLocalFeeds.get(lastIndex).getId();

    }

    /**
     * 此方法会进行预先加载，如果本地没有数据，先从数据库读取缓存数据，然后进行网络请求获取新数据。
     * 由于涉及到数据库读取，所以放入到AsyncTask中执行。
     */
    public void preloadNotiData()
    {
        preloadNotiData(null);
    }

    public void preloadNotiData(NotifyBatchListener listener)
    {
        this.listener = listener;
        LoadDataFromLocalTask task = new LoadDataFromLocalTask();
        task.execute();
    }

    public void callBackResult(NotifyBatchListener listener)
    {
        this.listener = listener;
        loadNew(listener);
    }

    private void filterResultSet(NotiFeedBean m)
    {
        Iterator<NotiFeedBean> resultIterator = notiLocalFeeds.iterator();
        while (resultIterator.hasNext())
        {
            NotiFeedBean temp = resultIterator.next();
            if (m.getId() == temp.getId())
            {
                resultIterator.remove();
                continue;
            }
        }
    }

    /**
     * Linear scan per incoming item, so merging costs list size times batch size.
     */
    private boolean findInResultSet(NotiFeedBean m)
    {
        Iterator<NotiFeedBean> resultIterator = notiLocalFeeds.iterator();

        while (resultIterator.hasNext())
        {
            if (m.getId() == resultIterator.next().getId())
                return true;
        }

        return false;
    }

    private void feedbackUI()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("type", this.type);
        bundle.putBoolean("isEnd", this.isEnd);
        bundle.putBoolean("isSuccess", this.isSuccess);
        bundle.putString("error_msg", this.error_msg);
        BroadcastCenter.getInstance().send(BroadcastId.NotificationsLoadFinished, bundle);
    }

    public void delNotiFeedList(long msgId)
    {
        // Any id of 0 or less clears the whole table, which clearNotiData relies on.
        if (msgId <= 0)
            database.deleteAllNotify();
        else
            database.deleteNotify(msgId);
    }

    public void clearNotiData()
    {
        notiLocalFeeds.clear();
        delNotiFeedList(0);
        // Clears memory, local storage and the server copy in that order.
        NetworkEngine.getSingleton().delNotificationList("0", null);
    }

    private class LoadDataFromLocalTask extends AsyncTask<Void, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Void... arg)
        {
            // The cache is read only when memory is empty; the network refresh below is started
            // either way, from the background thread.
            if (notiLocalFeeds.size() == 0)
            {
                database.getNotifyListCache(notiLocalFeeds);
                Collections.sort(notiLocalFeeds);
                if (notiLocalFeeds.size() > 0)
                {
                    int size = notiLocalFeeds.size();
                    if (notiLocalFeeds.get(0).getId() > noti_next)
                        noti_next = notiLocalFeeds.get(0).getId();
                    if (noti_pre < 1 || notiLocalFeeds.get(size - 1).getId() < noti_pre)
                        noti_pre = notiLocalFeeds.get(size - 1).getId();
                }
            }
            loadNew(listener);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {

            }
        }
    }

    public boolean isEmpty()
    {
        return notiLocalFeeds.size() <= 0;
    }

    public int getNotiSize()
    {
        if (soleNotiSet != null)
            return soleNotiSet.size();
        else// load for unsurance
        {
            soleNotiSet = new HashSet<Long>();
            return 0;
        }
    }

    public void clearNotiSet()
    {
        if (notiLocalFeeds != null && notiLocalFeeds.size() > 0)
        {
            // Marks everything up to the newest held id as read, and notifies the server only when
            // that actually advances maxReadId.
            long maxNotiId = notiLocalFeeds.get(0).getId();
            if (maxNotiId > maxReadId)
            {
                maxReadId = maxNotiId;
                NetworkEngine.getSingleton().markNotification(maxReadId);
            }
        }

        if (soleNotiSet != null)
            soleNotiSet.clear();
        else
            soleNotiSet = new HashSet<Long>();
    }

}
