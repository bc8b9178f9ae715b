/*
 * Manages per-session notification settings for the logged-in user. Push flags are kept only in
 * shared preferences. In-app flags are read from an in-memory map and written to both the map and
 * preferences; loadLocalInAppList refills the map from preferences. loadNewest starts three
 * asynchronous server fetches. Each is guarded by a newest flag and a loading flag, so a list is
 * requested only when not already loaded and not in flight. An error clears only the loading flag,
 * so a later call retries. Keys combine the user id, a segment name and the session id.
 */
package com.fenlabex.baseinfo;

import android.app.Activity;
import android.content.SharedPreferences;

import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatSessionSettingInfoManager {
	private static final ChatSessionSettingInfoManager sSingleton = new ChatSessionSettingInfoManager();
	
	/**
	 * Each server list has a pair of flags. isNewest needs all three lists loaded; isLoadingNew is
	 * true while any fetch is in flight.
	 */
	boolean mIsInAppNewest = false;
	boolean mIsLoadingInAppNew = false;
	
	boolean mIsPushGroupNewest = false;
	boolean mIsLoadingPushGroupNew = false;
	
	boolean mIsPushFriendNewest = false;
	boolean mIsLoadingPushFriendNew = false;
	
	public static ChatSessionSettingInfoManager getSingleton(){
		return sSingleton;
	}
	
	private ChatSessionSettingInfoManager(){
	}
	public boolean isNewest(){
		return mIsInAppNewest && mIsPushGroupNewest && mIsPushFriendNewest;
	}
	
	public boolean isLoadingNew(){
		return mIsLoadingInAppNew || mIsLoadingPushFriendNew || mIsLoadingPushGroupNew;
	}
	
	/**
	 * Passing false lets the next loadNewest fetch all three lists again.
	 */
	public void setNewest(boolean isNewest){
		mIsInAppNewest = isNewest;
		mIsPushGroupNewest = isNewest;
		mIsPushFriendNewest = isNewest;
	}
	
	public void loadNewest(){
		loadPushGroupNewest();
		loadPushFriendNewest();
		loadInAppNewest();
	}
	
	private void loadPushFriendNewest() {
		if(!mIsPushFriendNewest && !mIsLoadingPushFriendNew){
			mIsLoadingPushFriendNew = true;
			
			// Each non-zero id in this list has push switched off.
			NetworkEngine.getSingleton().getClosePushFriendList(new NetworkEngine.GetDataListener<int[]>(){

				// Cached data is ignored; only a fresh result updates the settings.
				@Override
				public void onGetDataCache(int[] data) {
					
				}

				@Override
				public void onGetData(int[] datas) {
					mIsLoadingPushFriendNew = false;
					for(int data : datas){
						if(data != 0){
							setPushOpen(data,false);
						}
					}
					// Set only after the whole list has been applied.
					mIsPushFriendNewest = true;
				}

				@Override
				public void onGetDataError(ERROR_CODE.ErrorInfo error) {
					mIsLoadingPushFriendNew = false;
				}});
		}
	}

	private void loadPushGroupNewest() {
		if(!mIsPushGroupNewest && !mIsLoadingPushGroupNew){
			mIsLoadingPushGroupNew = true;
			
			// Each non-zero id in this list has push switched on.
			NetworkEngine.getSingleton().getOpenPushGroupList(new NetworkEngine.GetDataListener<int[]>(){

				@Override
				public void onGetDataCache(int[] data) {
					
				}

				@Override
				public void onGetData(int[] datas) {
					mIsLoadingPushGroupNew = false;
					for(int data : datas){
						if(data != 0){
							setPushOpen(data,true);
						}
					}
					mIsPushGroupNewest = true;
				}

				@Override
				public void onGetDataError(ERROR_CODE.ErrorInfo error) {
					mIsLoadingPushGroupNew = false;
				}});
		}
	}
	/**
	 * Initialized when the singleton is built during class loading, so GlobalContextHelper must
	 * already have a context by then.
	 */
	private SharedPreferences sharedPreferences =  GlobalContextHelper.getContext().getSharedPreferences("com.fenlabex.HISTORY_DATA", Activity.MODE_PRIVATE);
	/**
	 * Session id to in-app flag. A missing entry means in-app notification is open.
	 */
	private HashMap<Integer,Boolean> inAppOpenMap = new HashMap<Integer,Boolean>();
	/**
	 * Scans every preference entry for keys starting with "<userId>.noticeinapp." that hold
	 * Boolean false, and parses the suffix as a session id. For example, user 42 with
	 * "42.noticeinapp.1001" set to false yields map entry 1001 to false. Stored true values are
	 * not loaded, entries with unparsable suffixes are skipped, and existing map entries are not
	 * cleared.
	 */
	public void loadLocalInAppList(){
		//初始化本地存储的APP内通知数据
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		SharedPreferences sp =  GlobalContextHelper.getContext().getSharedPreferences("com.fenlabex.HISTORY_DATA", Activity.MODE_PRIVATE);
		Map<String, ?> sharedPMap = sp.getAll();
		
		String mStrId = LoginInfo.getSingleton().getId()+"";
		String mKey = mStrId+".noticeinapp.";
		Iterator<?> itor = sharedPMap.entrySet().iterator();
        while (itor.hasNext()) {
            @SuppressWarnings("unchecked")
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) itor.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if(key.startsWith(mKey) && (value instanceof Boolean)){
            	boolean isSet = (Boolean) value;
            	if(!isSet){
            		try{
            			key = key.substring(mKey.length());
                		tempList.add(Integer.parseInt(key));
                	}catch(Exception e){
                	}
            	}
            }
        }
        
        int cacheData[] = new int[tempList.size()];
        for(int i = 0; i < cacheData.length; i ++){
        	cacheData[i] = tempList.get(i);
        }
    	for(int data : cacheData){
    		inAppOpenMap.put(data, false);
    	}
	}
	private void loadInAppNewest() {
		if(!mIsInAppNewest && !mIsLoadingInAppNew){
			mIsLoadingInAppNew = true;
			
			NetworkEngine.getSingleton().getCloseInAppList(new NetworkEngine.GetDataListener<int[]>(){

				@Override
				public void onGetDataCache(int[] data) {
					
				}

				@Override
				public void onGetData(int[] datas) {
					mIsLoadingInAppNew = false;
					for(int data : datas){
						// Ids are not filtered for 0 here, but setInappOpen ignores 0 anyway.
						setInappOpen(data,false);
					}
					mIsInAppNewest = true;
				}

				@Override
				public void onGetDataError(ERROR_CODE.ErrorInfo error) {
					mIsLoadingInAppNew = false;
				}});
		}
	}
	
	/**
	 * Session 0 always reports closed. An unset key defaults to open.
	 */
	public boolean isPushOpen(int sessionServerId){
		if(sessionServerId == 0) return false;
		return sharedPreferences.getBoolean(buildKey(".push.",sessionServerId), true);
	}
	
	public void setPushOpen(int sessionServerId,boolean isOpen){
		if(sessionServerId != 0){
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putBoolean(buildKey(".push.",sessionServerId), isOpen);
			// commit() writes synchronously before returning.
			ed.commit();
		}
	}
	
	/**
	 * Reads only the in-memory map, so values saved in earlier runs apply only after
	 * loadLocalInAppList has run.
	 */
	public boolean isInappOpen(int sessionServerId){
		if(sessionServerId == 0) return false;
		
		boolean result = true;
		Boolean data = inAppOpenMap.get(sessionServerId);
		if(data != null){
			result = data;
		}
		return result;
	}
	
	public void setInappOpen(int sessionServerId,boolean isOpen){
		if(sessionServerId != 0){
			inAppOpenMap.put(sessionServerId, isOpen);
			
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putBoolean(buildKey(".noticeinapp.",sessionServerId), isOpen);
			ed.commit();
		}
	}
	
	/**
	 * For example, user 42, segment ".push." and session 7 give "42.push.7".
	 */
	private String buildKey(String simpleKey,int sessionId){
		StringBuilder builder = new StringBuilder(48);
		builder.append(LoginInfo.getSingleton().getId());
		builder.append(simpleKey);
		builder.append(sessionId);
		return builder.toString();
	}
}
