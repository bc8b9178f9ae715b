/*
 * Keeps one in-memory list of new-friend items, filled from a cached copy and from network fetches
 * that arrive through the GetDataListener callbacks, and keyed by id so that a newer timestamp
 * replaces an older entry. loadNewest allows only one request at a time and does nothing once the
 * list is marked newest; onGetData and onGetDataError clear the loading flag again. Items that
 * came from the network count as unread until updateLocalNewFriendsInfo marks them read and writes
 * a JSON snapshot to the database on a background task, in the format parseJson2Data reads back.
 * Updates are announced with a NewFriendInfo broadcast.
 */
package com.fenlabex.baseinfo;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

import java.util.ArrayList;

public class NewFriendInfoManager implements NetworkEngine.GetDataListener<NewFriendInfoManager.NewFriendsNetData> {
	//// Single //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final NewFriendInfoManager sSingleton = new NewFriendInfoManager();
	
	public static NewFriendInfoManager getSingleton() {
		return sSingleton;
	}
	
	//// constructor ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private NewFriendInfoManager() {
	}
	
	//// Data //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private ItemListType mDataList = new ItemListType();
	private boolean mIsLoadingNew;
	private boolean mIsNewest;
	private long mLastUpdateTime;
	
	/**
	 * Each incoming item goes through addItem, so duplicate ids inside addList itself are also
	 * resolved by timestamp.
	 */
	private void addDataList(ItemListType addList) {
		for (int i = 0; i < addList.size(); i++) {
			ItemType tempItem = addList.get(i);
			addItem(tempItem);
		}
	}
	
	private ItemType getItemById(long id) {
		return getFromListById(mDataList, id);
	}
	
	/**
	 * Keeps one item per id. A strictly newer time replaces the stored item; an equal or older
	 * time drops the incoming one. For example, with time 100 stored, an incoming 120 replaces it,
	 * but an incoming 100 is ignored. The replacement is appended at the end, so list order
	 * follows arrival.
	 */
	private void addItem(ItemType addItem) {
		boolean isAdd = true;
		
		ItemType tempItem = getItemById(addItem.getId());
		if (tempItem != null) {
			if (addItem.getTime() > tempItem.getTime()) {
				removeById(addItem.getId());
			}
			else {
				isAdd = false;
			}
		}
		if (isAdd) {
			mDataList.add(addItem);
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes the manager's
	 * state without any broadcast.
	 */
	public final ItemListType getDataList() {
		return mDataList;
	}
	
	/**
	 * Counts the items still flagged as network data, which is the flag that
	 * updateLocalNewFriendsInfo clears.
	 */
	public int getUnreadNum() {
		int count = 0;
		for (int i = 0; i < mDataList.size(); i++) {
			if (mDataList.get(i).isNetData()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * The list is empty when updateLocalNewFriendsInfo runs, so an empty list is written over the
	 * cache.
	 */
	public void removeAll() {
		mDataList.clear();
		updateLocalNewFriendsInfo();
		updateUI();
	}
	
	private void removeFromListById(ItemListType dataList, long id) {
		// The index moves on only when nothing was removed, because remove shifts the next element
		// into slot i.
		for (int i = 0; i < dataList.size();) {
			ItemType item = dataList.get(i);
			if (item.getId() == id) {
				dataList.remove(i);
			}
			else
				i++;
		}
	}
	
	private ItemType getFromListById(ItemListType dataList, long id) {
		for (int i = 0; i < dataList.size(); i++) {
			ItemType type = dataList.get(i);
			if (type.getId() == id) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Neither persists nor broadcasts; call updateLocalNewFriendsInfo or updateUI afterwards if
	 * that is needed.
	 */
	public void removeById(long id) {
		removeFromListById(mDataList, id);
	}
	
	public boolean isHasNetData() {
		for (int i = 0; i < mDataList.size(); i++) {
			ItemType item = mDataList.get(i);
			if (item.isNetData()) {
				return true;
			}
		}
		return false;
	}
	
	public void setNewest(boolean isNewest) {
		this.mIsNewest = isNewest;
	}
	
	/**
	 * Clears the newest flag so that the guard in loadNewest lets the request through. It still
	 * does nothing while another request is in flight.
	 */
	public void forceLoadNewest() {
		mIsNewest = false;
		loadNewest();
	}
	
	/**
	 * One payload, from either the network or the cache: the server's last update time plus the
	 * parsed items.
	 */
	public static class NewFriendsNetData {
		public long lastUpdateTime;
		public ItemListType friendList;
		
		public NewFriendsNetData(long lastUpdateTime, ItemListType friendList) {
			this.lastUpdateTime = lastUpdateTime;
			this.friendList = friendList;
		}
	}
	
	@Override
    public void onGetDataCache(NewFriendsNetData cache) {
		// A cache delivery leaves the loading and newest flags alone, so a pending network request
		// still completes normally.
		mLastUpdateTime = cache.lastUpdateTime;
		addDataList(cache.friendList);
		updateUI();
    }

	@Override
    public void onGetData(NewFriendsNetData data) {
		mIsLoadingNew = false;
		mIsNewest = true;
		mLastUpdateTime = data.lastUpdateTime;
		addDataList(data.friendList);
		
		// The log goes out once, because the stored flag is cleared, and only when the
		// contact-friend load is not running. It reports "1" if the merged list, cached items
		// included, is non-empty and "0" otherwise.
		boolean isUploaded = true;
		if (ContactFriendInfoManager.getSingleton().ismIsLoading()) {
			isUploaded = false;
		}
		if (isNeedSendWebLog() && isUploaded) {
			setNeedSendWebLog(false);
			if (mDataList.size() > 0) {
				WebLog.getSingleton().regRecommended("1");
			}
			else {
				WebLog.getSingleton().regRecommended("0");
			}
		}
		
		updateUI();
	}

	@Override
	public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {
		// Clearing both flags lets the next loadNewest try again.
		mIsLoadingNew = false;
		mIsNewest = false;
	}

	public void loadNewest() {
		if (mIsNewest || mIsLoadingNew) {
			return;
		}
		mIsLoadingNew = true;
		NetworkEngine.getSingleton().getNewFriends(this);
	}
	
	/**
	 * Saves only when some item is unread or the list is empty. The flags are cleared before the
	 * snapshot is taken, so items are stored as read and a repeat call with nothing new does
	 * nothing. The list is copied on the calling thread so that serialization works on a fixed
	 * set.
	 */
	public void updateLocalNewFriendsInfo() {
		boolean isNeedSave = false;
		if (isHasNetData() || mDataList.isEmpty()) {
			for (int i = 0; i < mDataList.size(); i++) {
				ItemType item = mDataList.get(i);
				item.setIsNetData(false);
			}
			isNeedSave = true;
		}
		
		if (isNeedSave) {
			final ItemListType temp = new ItemListType();
			temp.addAll(mDataList);
			
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					// The update time is read when the task runs, not when it is scheduled.
					long lastUpdateTime = mLastUpdateTime;
					FastJSONObject obj = convertDataListToFastJSONObject(temp, lastUpdateTime);
					if (obj != null) {
						DataHelper.InsertNewFriendsCache(obj.toString());
					}
					updateUI();
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Any exception yields null, and the caller then skips the database write.
	 */
	private static FastJSONObject convertDataListToFastJSONObject(ItemListType dataList, long lastUpdateTime) {
		FastJSONObject object = null;
		try {
			object = new FastJSONObject();
			object.put(JsonKey.NewFriendKey.last_update_time.name(), lastUpdateTime);
			FastJSONArray itemArray = new FastJSONArray();
			for (int i = 0; i < dataList.size(); i++) {
				ItemType item = dataList.get(i);
				FastJSONObject itemObj = item.toFastJSONObject();
				itemArray.put(itemObj);
			}
			object.put(JsonKey.NewFriendKey.list.name(), itemArray);
		}
		catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * Items parsed with isFromDb false are flagged as network data, which makes them unread.
	 * Entries that are not objects, or whose setFromFastJSONObject returns false, are skipped.
	 */
	public static NewFriendsNetData parseJson2Data(FastJSONObject jsonObj, boolean isFromDb) {
		ItemListType retList = new ItemListType();
		
		long lastUpdateTime = jsonObj.optLong(JsonKey.NewFriendKey.last_update_time.name());
		FastJSONArray jsonList = jsonObj.optJSONArray(JsonKey.NewFriendKey.list.name());
		if (jsonList != null) {
			for (int i = 0; i < jsonList.length(); i++) {
				FastJSONObject obj = jsonList.optJSONObject(i);
				if (obj != null) {
					ItemType item = new ItemType();
					boolean ret = item.setFromFastJSONObject(obj);
					item.setIsNetData(!isFromDb);
					if (ret) {
						retList.add(item);
					}
				}
			}
		}
		return new NewFriendsNetData(lastUpdateTime, retList);
	}
	
	/**
	 * Stored in preferences named after this class. commit writes synchronously.
	 */
	public void setNeedSendWebLog(boolean isNeed) {
		SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(NewFriendInfoManager.class.getSimpleName());
		editor.putBoolean("isNeedSendWebLog", isNeed);
		editor.commit();
	}
	
	public boolean isNeedSendWebLog() {
		return ConfigManager.getSingleton().getPreferencesMyself(NewFriendInfoManager.class.getSimpleName()).getBoolean("isNeedSendWebLog", false);
	}
	
	public void updateUI() {
		BroadcastCenter.getInstance().send(BroadcastId.NewFriendInfo);
	}
	
	public static class ItemListType extends ArrayList<ItemType> {
		static final long serialVersionUID = 0l;
	}

	public static class ItemType extends NewFriendInfo {
	}
}
