/*
 * Keeps the notification list in memory, newest lasttime first, filled from the local store and
 * from the server, and broadcasts NotificationsLoadFinished after each load. loadNew, forceLoadNew
 * and loadMore set the type and cursors, onStartLoading asks for 20 entries, and parseFilterData
 * merges them through initNotiFeedFromNet and either hands the reply to a one-shot listener or
 * broadcasts. noti_next and noti_pre are the newest and oldest lasttime cursors. soleNotiSet
 * collects the distinct ids marked new.
 */
package com.fenlabex.view.social;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class NotificationManager {

	/**
	 * Created lazily by getSingleton; the constructor is also public, so other instances can
	 * exist.
	 */
	private static NotificationManager instance = null;

	private Context context;

	public ArrayList<NotiFeedBean> notiLocalFeeds = new ArrayList<NotiFeedBean>();

	/**
	 * Ids of entries marked new by type 6 loads; getNotiSize reports its size.
	 */
	private HashSet<Long> soleNotiSet = new HashSet<Long>();

	private Boolean isLoading = false;

	private Boolean isEnd = false;

	private boolean isSuccess = true;

	private String error_msg = "";

	private int noti_next = 0;
	private int noti_pre = 0;
	private int type;
	private ITaskResultListener listener;

	private int temp_pre_id = 0;
	private int temp_next_id = 0;

	public static NotificationManager getSingleton() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	public NotificationManager() {
		listener = null;
		context = GlobalContextHelper.getContext();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	public void loadMore() {
		if (isLoading) {
			return;
		}

		isLoading = true;
		type = 7;

		// Current entries are reported at once, and the request below is still sent.
		if (notiLocalFeeds.size() > 0) {
			feedbackUI();
		}

		temp_pre_id = noti_pre;
		temp_next_id = 0;

		onStartLoading();
	}

	public void loadNew() {
		if (isLoading) {
			return;
		}
		
		isLoading = true;
		temp_pre_id = 0;
		temp_next_id = noti_next;
		type = 6;

		onStartLoading();
	}

	/**
	 * 重置变量
	 */
	private void resetVar() {
		if (isSuccess == false) {
			isSuccess = true;
			error_msg = "";
		}
	}

	public void forceLoadNew() {
		if (isLoading) {
			return;
		}
		
		isLoading = true;
		temp_pre_id = 0;
		temp_next_id = noti_next;
		type = 9;

		onStartLoading();
	}
	
	private void onStartLoading(){
		resetVar();
		
		NetworkEngine.getSingleton().getNotficationsList(20, temp_pre_id,
				temp_next_id, new DigiJsonHttpResponseHandler() {
					public void onFinish(FastJSONObject result) {
						parseFilterData(result);
					}
				});
	}

	/**
	 * 解析返回的网络数据
	 */
	private void parseFilterData(FastJSONObject result) {
		// Cleared before parsing, so a listener called below can start another load.
		isLoading = false;

		if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
			// 网络获得数据
			FastJSONArray notifyList = null;
			// A missing or unreadable list is handled like an empty one and sets isEnd.
			if (result.has("list")) {
				try {
					notifyList = result.getJSONArray("list");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (notifyList != null && notifyList.length() > 0) {
				initNotiFeedFromNet(notifyList);

				// A listener set by callBackResult receives this one result instead of the
				// broadcast. It is cleared here, so later loads broadcast again.
				if (listener != null) {
					ITaskResultListener resultListener = listener;
					listener = null;
					resultListener.onResult(result);
					return;
				}

			} else {
				isEnd = true;
			}
		} else {
			isSuccess = false;
			error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
		}

		feedbackUI();
	}

	private void initNotiFeedFromNet(FastJSONArray jsoArray) {
		int size = jsoArray == null ? 0 : jsoArray.length();

		// Old range of lasttime values. Example: with entries from 500 down to 300, 600 goes to
		// the head, 200 goes to the end and 400 is skipped. An existing entry with the same id is
		// removed first when the new entry is added. When the list is empty, both bounds are 0.
		int oldpre = 0;
		int oldnext = 0;
		int notiSize = notiLocalFeeds.size();

		if (notiSize > 0) {
			oldnext = notiLocalFeeds.get(0).getLasttime();
			oldpre = notiLocalFeeds.get(notiSize - 1).getLasttime();
		}

		for (int i = 0; i < size; i++) {
			try {
				NotiFeedBean bean = new NotiFeedBean();
				String jsoStr = jsoArray.getString(i);

				bean.setJsonStr(jsoStr);

				/** 加入当前集合的前后，中间不加 */
				if (bean.getLasttime() < oldpre
						|| bean.getLasttime() > oldnext) {

					filterResultSet(bean);

					// noti_next can move only from the first entry and noti_pre only from the
					// last, and only when that entry passes the range test.
					if (i == 0 && bean.getLasttime() > noti_next) {
						noti_next = bean.getLasttime();
					}

					if (i == size - 1
							&& (noti_pre < 1 || bean.getLasttime() < noti_pre)) {
						noti_pre = bean.getLasttime();
					}

					// 加载新消息时标记为新消息并计数
					if (type == 6) {
						bean.setNew(true);
						if (!soleNotiSet.contains(bean.getId())) {
							soleNotiSet.add(bean.getId());
						}
					} else {
						bean.setNew(false);
					}

					if (bean.getLasttime() > oldnext) {
						// Inserted at index i, so new entries keep the reply's order at the head.
						notiLocalFeeds.add(i, bean);
					}

					if (bean.getLasttime() < oldpre) {
						notiLocalFeeds.add(bean);
					}

					// Each merged entry is stored by id and lasttime so preloadNotiData can
					// restore it.
					MyUserInfo.getSingleton().setNotiFeedList(context,
							"" + bean.getId(), "" + bean.getLasttime(),
							bean.postJsoStr);
				}
			} catch (Throwable e) {
				// A bad entry is skipped and the rest of the reply is still merged.
				e.printStackTrace();
			}
		}
	}

	private void initNotiFeedFromDb(FastJSONArray jsoArray) {
		int size = jsoArray == null ? 0 : jsoArray.length();

		try {
			for (int i = 0; i < size; i++) {
				NotiFeedBean bean = new NotiFeedBean();
				String jsoStr = jsoArray.getString(i);
				bean.setJsonStr(jsoStr);
				bean.setNew(false);

				// Stored entries are appended in stored order and never marked new; the cursors
				// then come from the head and tail.
				notiLocalFeeds.add(bean);
			}

			if (notiLocalFeeds.size() > 0) {
				noti_pre = notiLocalFeeds.get(notiLocalFeeds.size() - 1)
						.getLasttime();
				noti_next = notiLocalFeeds.get(0).getLasttime();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库中将本地的通知信息读出来
	 */
	public void preloadNotiData() {
		FastJSONArray jsoArray = MyUserInfo.getSingleton().getNotiFeedList(
				getApp());

		initNotiFeedFromDb(jsoArray);

		// After the stored list is shown, a forced load fetches newer entries without counting
		// them as new.
		forceLoadNew();
	}

	public void callBackResult(ITaskResultListener listener) {
		// If a load is already running, loadNew returns but the listener stays set and gets that
		// load's reply if it has entries.
		this.listener = listener;
		loadNew();
	}

	/**
	 * 过滤掉一样的信息队列
	 */
	private void filterResultSet(NotiFeedBean bean) {
		Iterator<NotiFeedBean> iter = notiLocalFeeds.iterator();
		while (iter.hasNext()) {
			NotiFeedBean data = iter.next();
			// Removes every entry with the same id, so the new copy replaces the old one.
			if (bean.getId() == data.getId()) {
				iter.remove();
			}
		}
	}

	private void feedbackUI() {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("isEnd", isEnd);
		bundle.putBoolean("isSuccess", isSuccess);
		bundle.putString("error_msg", error_msg);
		BroadcastCenter.getInstance().send(
				BroadcastId.NotificationsLoadFinished, bundle);
	}

	/** 清除通知缓存 */
	public void clearNotiData() {
		// Clears the store, the list, the new-id set and both cursors, then asks the server to
		// delete all; the reply is ignored.
		MyUserInfo.getSingleton().delNotiFeedList(getApp(), "");
		notiLocalFeeds.clear();
		soleNotiSet.clear();
		noti_next = 0;
		noti_pre = 0;
		NetworkEngine.getSingleton().delNotificationList("", "all",
				new DigiJsonHttpResponseHandler() {
					public void onFinish(FastJSONObject response) {
					}
				});
	}

	public boolean isEmpty() {
		return notiLocalFeeds.size() <= 0;
	}

	public int getNotiSize() {
		int size = 0;
		if (soleNotiSet != null) {
			size = soleNotiSet.size();
		} else {
			soleNotiSet = new HashSet<Long>();
		}
		return size;
	}

	public void clearNotiSet() {
		if (soleNotiSet != null) {
			soleNotiSet.clear();
		} else {
			soleNotiSet = new HashSet<Long>();
		}
	}
}
