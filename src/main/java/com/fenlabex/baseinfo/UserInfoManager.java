/*
 * Keeps one process-wide map from user id to UserBean, so every lookup for an id returns the same
 * instance and updates reach every holder. getUser creates an empty bean on a miss and loads
 * cached data into it; the logged-in user's id is served by MyUserInfo instead. addUser(int)
 * queues ids whose beans have no name, and batchRequestUidsQueue fetches those in one request and
 * stores the returned beans.
 */
package com.fenlabex.baseinfo;

import android.util.SparseArray;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class UserInfoManager {
	private static final UserInfoManager sSingleton = new UserInfoManager();
	private ItemMapType mUserMap = new ItemMapType();
	/**
	 * Ids waiting for batchRequestUidsQueue; the set drops duplicates.
	 */
	private HashSet<Integer> uidQueue = new HashSet<Integer>();
	
	public static UserInfoManager getSingleton(){
		return sSingleton;
	}

	private class ItemMapType extends SparseArray<UserBean>{};
	
	private UserInfoManager(){
		
	}

	public UserBean getUser(int id){

		UserBean user = null;
		// Id 0 gives null; for any other id a bean is returned, created and stored on a miss.
		if(id==0){
			return user;
		}
		if ( LoginInfo.getSingleton().getId() == id )
		{
			user = MyUserInfo.getSingleton().getUserBean();
		}
		else
		{
			user = mUserMap.get(id);
			
			if(user == null){
				// DiDi 这个机器，写死 ID
				if(id == 10000){
					user = new DiDiUserInfo();
				}else{
					// 一般的用户
					user = new UserBean();
				}
				
				// The bean is put in the map before loadLocal so later lookups get this same
				// instance.
				user.setId(id);
				mUserMap.put(id, user);
			}
			
			user.loadLocal();
		}
		
		return user;
	}
	
	public void addUser(UserBean user){
		if(user != null){
			int uid = user.getId();
			// Ids below 1 are ignored. An existing entry takes a copy of the fields, so the passed
			// object itself is not stored.
			if(user.getId()>=1){
				UserBean oldBean = getUser(uid);
				if(oldBean != null){
					// 已经存在了，得copy一份，而不是直接替换
					oldBean.copyData(user);
				}else{
					mUserMap.put(uid,user);
				}
			}
				
		}
	}
	
	public UserBean addUser(int uid){
		if(uid < 1)
			return null;
		UserBean localUser = null;
		
		localUser = getUser(uid); // 有可能返回的还是个空user
		// Only beans still without a name are queued, each id once.
		if(localUser != null && Utils.isEmpty(localUser.getName()) && !uidQueue.contains(uid)){
			uidQueue.add(uid);
		}
		
		return localUser;
	}
	
	public UserBean addUser(String jsoStr){
    	if(jsoStr == null){
    		return null;
    	}
    	UserBean bean = null;
    	try {
    		FastJSONObject jso = JSON.parseObject(jsoStr);
    		bean = this.addUser(jso);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    	return bean;
    }
	
	public UserBean addUser(FastJSONObject obj){
		// Tries "id", then "uid"; if both are 0, logs and returns null. Parsing keeps any stored
		// statusUpdateTime.
		int uid = obj.optInt("id");
		if(uid == 0){
			//get uid
			uid = obj.optInt("uid");
		}
		if(uid == 0){
			LogUtility.error("uid == 0");
			return null;
		}
		UserBean bean = getUser(uid);
		if(bean != null){
			bean.parseJson(obj, true);
		}else{
			bean = new UserBean();
			bean.parseJson(obj, true);
			mUserMap.put(uid, bean);
		}
		return bean;
	}
	
	public void batchRequestUidsQueue( final ITaskResultListener listener) {
		if ( uidQueue.size() > 0 ) {
			StringBuilder uids = new StringBuilder();
			// Builds a comma list, e.g. ids 5 and 9 give "5,9" or "9,5", since set order is not
			// fixed.
			for (Integer uid : uidQueue) {
				if ( uid.intValue() > 0 ) {
					uids.append(uid);
					uids.append(",");
				}
			}
			if ( uids.length() > 0 ) {
				uids.deleteCharAt(uids.length()-1); // remove last char ,
			}
			
			final String uids_str = uids.toString();	            
            NetworkEngine.getSingleton().getUserInfoBatch( uids_str,
                    new NetworkEngine.UserInfoBatchListener(){

                        @Override
                        public void onGetUserInfoSuccess(
                                ArrayList<UserBean> userInfoList) {
                            Iterator<UserBean> ite = userInfoList.iterator();
                            while( ite.hasNext() ) {
                                UserBean userBean = ite.next();
                                int uid = userBean.getId();
                                // Replaces the map entry with the new bean, so beans handed out
                                // earlier by getUser are no longer the stored ones.
                                mUserMap.put(uid, userBean);
                            }
                            if(listener != null){
            					listener.onResult(null);
            				}
                        }
            	
                    }
            );
			
			// The queue is cleared as soon as the request is sent, not when the reply arrives.
			this.uidQueue.clear();
		}
	}
}
