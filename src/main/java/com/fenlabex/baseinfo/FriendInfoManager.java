/*
 * Keeps the friend list in memory as one shared instance. Entries come from two sources: cached
 * entries from local storage, and fresh lists that the network engine delivers through the
 * GetDataListener callbacks. loadNewest asks for a new list only when the list is not marked
 * newest and no request is pending. onGetData then drops the cached entries and merges the fresh
 * ones, while onGetDataError only clears the pending flag. Each insert made here goes through
 * _addFriend, which replaces any entry with the same id but keeps whichever online status is
 * newer. saveToCache writes the list back as JSON on a background task, and each change is
 * announced by broadcast.
 */
package com.fenlabex.baseinfo;

import android.os.AsyncTask;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendInfoManager implements NetworkEngine.GetDataListener<ArrayList<FriendInfoManager.ItemType>> {
	
	/**
	 * Five minutes in milliseconds (300000); updateUserStatus writes the cache only when more than
	 * this has passed since lastSaveTime.
	 */
	private static final int MIN_SAVE_INTERVAL = 5 * 60 * 1000;
	
	public static class UserLastSeenInfo{
		public int userId;
		public boolean isOnline;
		public long lastOnlineTime;
	}
	
	/**
	 * Each tick calls forceLoadNewest, which clears mIsNewest so the fetch goes ahead, unless one
	 * is already pending.
	 */
	SimpleTimer mForceTimer = new SimpleTimer(){

		@Override
		public void onTimer() {
			forceLoadNewest();
		}};
		
	/**
	 * Built eagerly, so the refresh timer is scheduled as soon as this class is initialised.
	 */
	private static final FriendInfoManager sSingleton = new FriendInfoManager();

	public static FriendInfoManager getSingleton() {
		return sSingleton;
	}

	private boolean mIsNewest;
	
	/**
	 * mIsFromDb marks entries parsed from the local cache, so that clearDbData can drop exactly
	 * those once a fresh list arrives.
	 */
	public static class ItemType{
		private UserBean mUser;
		private boolean mIsFromDb;
		
		public UserBean getUser() {
			return mUser;
		}
	}
	
	public static class DataList extends ArrayList<ItemType>{
	}
	
	private DataList mDataList = new DataList();
	
	private FriendInfoManager(){
		// reload the friend list every hour
		mForceTimer.schedule(3600000L, 3600000L);
	}
	
	/**
	 * Ignores the logged-in user's own id and ids not in the list. Stamping statusUpdateTime with
	 * the current time makes this status win the comparison in _addFriend. Re-adding the same bean
	 * moves it to the end of the list.
	 */
	public void updateOnline(int uid, int isOnline, long last_seen) {
		if (uid != LoginInfo.getSingleton().getId()) {
			UserBean info = getFriendById(uid);
			if (info != null) {
				info.statusUpdateTime = System.currentTimeMillis();
				info.setId(uid);
				info.onlined = isOnline;
				info.last_seen = last_seen;
				
				ItemType item = new ItemType();
				item.mUser = info;
				item.mIsFromDb = false;
				_addFriend(item);
			}
		}
	}
	
	
	public void updateUserStatus(FastJSONArray messages){
		for(Object elem : messages){
			if(elem instanceof FastJSONObject){
				FastJSONObject jso = (FastJSONObject) elem;
				int friendid = jso.optInt("friendid");
				String type  = jso.optString("type");
				if(type.equals("update_visibility")){
					int value = jso.optInt("value");
					// A value of 0 marks the friend offline and sets last_seen to the current time
					// in seconds (a currentTimeMillis of 5,000,123 gives 5,000). Any other value
					// sends 0.
					updateOnline(friendid, value, value == 0? System.currentTimeMillis()/1000:0);
				}
			}
		}	
		// Saving is throttled, while the status broadcast below is sent on every call.
		if(System.currentTimeMillis()-lastSaveTime > MIN_SAVE_INTERVAL){
			saveToCache();
		}
		BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
	}
	
	/**
	 * Turns each element of the "users" array into an ItemType, tagging every one with the same
	 * isFromDb value. This is the inverse of the shape written by getDbszString.
	 */
	public static ArrayList<ItemType> parseJson2Array(FastJSONObject jo, boolean isFromDb){
		ArrayList<ItemType> temp = new ArrayList<ItemType>();
		FastJSONArray userFastJSONArray = jo.getJSONArray("users");
		int len = userFastJSONArray.length();
		for(int i = 0; i < len; ++i){
			FastJSONObject jso = userFastJSONArray.getJSONObject(i);
			UserBean bean = new UserBean();
			bean.parseJson(jso,isFromDb); 
			ItemType item = new ItemType();
			item.mUser = bean;
			item.mIsFromDb = isFromDb;
			temp.add(item);
		}
		return temp;
	}
	
	/**
	 * Collects the cached entries first and removes them in a second pass, so mDataList is never
	 * changed while it is being iterated. Entries added through addFriend keep mIsFromDb false and
	 * survive.
	 */
	public void clearDbData(){
		DataList removeList = new DataList();
		for(Iterator<ItemType> i = mDataList.iterator(); i.hasNext();){
			ItemType item = i.next();
			if(item.mIsFromDb){
				removeList.add(item);
			}
		}
		for(Iterator<ItemType> i = removeList.iterator(); i.hasNext();){
			ItemType item = i.next();
			mDataList.remove(item);
		}
	}
	
	/**
	 * Null is ignored. Any entry with the same id is removed, and the new item is appended at the
	 * end. If the old entry's status is newer, for example old statusUpdateTime 200 against new
	 * 100, the new bean takes the old onlined, last_seen and time.
	 */
	private void _addFriend(ItemType user){
		if(user != null){
			UserBean buNew = user.getUser();
			ItemType d = _delById(buNew.getId());
			if(d != null){
				UserBean buOld = d.getUser();
				//里面的状体时间应该要更改为大的
				if(buOld.statusUpdateTime > buNew.statusUpdateTime){
					buNew.statusUpdateTime = buOld.statusUpdateTime;
					buNew.onlined = buOld.onlined;
					buNew.last_seen = buOld.last_seen;
				}
			}
			mDataList.add(user);
		}
	}
	
	/**
	 * The item keeps mIsFromDb false, so it survives the clearDbData step of the next onGetData.
	 */
	public void addFriend(UserBean user) {
		ItemType item = new ItemType();
		item.mUser = user;
		_addFriend(item);
		updateUI(); 
	}
	
	/**
	 * Adds and broadcasts only when no entry with that id exists; a null user is skipped.
	 */
	public void addFriendIfNotExist(UserBean user) {
		if(user != null && getFriendById(user.getId()) == null) {
			ItemType item = new ItemType();
			item.mUser = user;
			_addFriend(item);
			updateUI(); 
		}
	}
	
	public boolean isFriend(int id){
		UserBean  b = getFriendById(id);
		return b != null;
	}
	
	public boolean isFriendOrMe(int id){
		if(id == LoginInfo.getSingleton().getId()){
			return true;
		}
		UserBean  b = getFriendById(id);
		return b != null;
	}
	
	public boolean isFriendOrMeOrDigisocial(int id){
		// Id 10000 is accepted before any lookup, like the user's own id.
		if(id == 10000){
			return true;
		}
		if(id == LoginInfo.getSingleton().getId()){
			return true;
		}
		UserBean  b = getFriendById(id);
		return b != null;
	}
	
	// can invoke this function to remove
	private ItemType _delById(int id){
		// Removes only the first entry with this id and returns it, or null when none matches.
		ItemType item = _getFriendById(id);
		if(item != null){
			mDataList.remove(item);
		}
		return item;
	}
	
	/**
	 * Also deletes that id's chat messages from the database, and broadcasts even when no friend
	 * entry existed.
	 */
	public void delById(int id){	
		_delById(id);			
		updateUI(); 
		ChatMsgInfoManager.getSingleton().getDbHelper().delChatMsg(id);
	}
	
	/**
	 * Returns the live list itself, so callers' changes act directly on this manager's state.
	 */
	public DataList getDataList(){
		return mDataList;
	}
	
	/**
	 * Linear scan that returns the first match.
	 */
	private ItemType _getFriendById(int id){
		int len = mDataList.size();
		for(int i = 0; i < len; ++i){
			if(mDataList.get(i).mUser.getId() == id){
				return mDataList.get(i);
			}
		}
		return null;
	}
	
	public UserBean getFriendById(int id){
		ItemType item = _getFriendById(id);
		return item != null? item.mUser: null;
	}
	
	public void setNewest(boolean isNewest){
		mIsNewest = isNewest;
	}
	
	private boolean mIsLoadingNew;
	
	/**
	 * Returns null when the cache is empty, or when parsing throws.
	 */
	private FastJSONObject getLocalFriendsFastJSONObject(){
		String str = DataHelper.GetFriendCache();
		if(str != null && str.length() > 0){
			 try {
			     return JSON.parseObject(str);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private void forceLoadNewest(){
		mIsNewest = false;
		loadNewest(false);
	}
	
	/**
	 * readCache is passed through to the network engine unchanged. mIsLoadingNew stays set until
	 * onGetData or onGetDataError clears it.
	 */
	public void loadNewest(boolean readCache){
		if(!(mIsNewest || mIsLoadingNew)){
			mIsLoadingNew  = true;
			NetworkEngine.getSingleton().getFriendList(readCache, this);
		}
	}
	
	private long lastSaveTime = 0;
	public void saveToCache(){
		// The time is recorded and the JSON string is built on the calling thread. Only the
		// database write runs in the background.
		lastSaveTime = System.currentTimeMillis();
		AsyncTask<String, Void, Void> r = new AsyncTask<String, Void, Void>(){
			@Override
			protected Void doInBackground(String... params) {
				DataHelper.InsertFriendCache(params[0]);
				return null;
			}
		};
		r.execute(getDbszString());
	}
	
	/**
	 * Produces {"users":[...]}, the same shape that parseJson2Array reads.
	 */
	private String getDbszString(){
		FastJSONArray  userFastJSONArray = new FastJSONArray();
		for(ItemType item: mDataList){
			userFastJSONArray.add(item.getUser().getJsonObject());
		}
		FastJSONObject jo = new FastJSONObject();
		jo.put("users", userFastJSONArray);
		return jo.toJSONString();
	}
	
	public void updateUI(){
		BroadcastCenter.getInstance().send(BroadcastId.FriendInfo);
	}

	/**
	 * Merges cached items without touching mIsNewest or mIsLoadingNew, so a network fetch can
	 * still follow.
	 */
	public void onGetDataCache(ArrayList<ItemType> data2) {
		for(ItemType bean: data2){
			_addFriend(bean);
		}
		updateUI();
		BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
	}

	/**
	 * Clearing the cached entries before merging removes friends that appear only in stale cache.
	 * Afterwards every remaining entry, including ones added locally, is registered with
	 * UserInfoManager.
	 */
	public void onGetData(ArrayList<ItemType> data) {
		mIsLoadingNew = false;
		mIsNewest = true;
		clearDbData();
		for(ItemType bean: data){
			_addFriend(bean);
		}
		for(int i = 0; i < mDataList.size(); ++i){
			UserInfoManager.getSingleton().addUser(mDataList.get(i).mUser);
		}
		updateUI();
		BroadcastCenter.getInstance().send(BroadcastId.ConversationStatus, 0);
	}

	public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {		
		mIsLoadingNew = false;
	}

	
}
