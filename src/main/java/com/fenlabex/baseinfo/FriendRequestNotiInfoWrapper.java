/*
 * Builds the single friend-request notification. The wrapper's JSON holds a "user_arr" list of
 * requester names, newest first. Each noti call moves the name to the front and picks a summary
 * string by list size. realAddNewFriendNoti then shows an inbox-style notification listing every
 * name once there are two or more, and tapping it opens NewFriendsActivity.
 */
package com.fenlabex.baseinfo;

import android.content.Intent;

import com.alibaba.fastjson.FastJSONArray;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.global.context.helper.GlobalContextHelper;

public class FriendRequestNotiInfoWrapper extends NotiInfoWrapper {
	
	private static FriendRequestNotiInfoWrapper sSingleton = new FriendRequestNotiInfoWrapper();

	public static FriendRequestNotiInfoWrapper getSingleton() {
		return sSingleton;
	}

	
	public void noti(int userId, String largeIconUrl, String name) {
		if (!NotificationInfoManager.getSingleton().isEnable()) {
			return;
		}
		
		//name can't be null
		if (name == null) {
			return;
		}
		
		// 更新userArray
		FastJSONArray arr = getJson().getJSONArray("user_arr");
		// The list is created and stored on first use, so later calls and realAddNewFriendNoti
		// find it.
		if (arr == null) {
			arr = new FastJSONArray();
			getJson().put("user_arr", arr);
		}
				
		// 如果存在则删除name
		for (Object arrName : arr) {
			String arrName1 = (String)arrName;
			if (name.equals(arrName1)) {
				arr.remove(arrName1);
				break;
			}
		}
		
		// 新name放到数列第一个
		arr.add(0, name);
		
		String msg = null;
		
		// 更新内容
		if(arr.size()==1){
			msg = GlobalContextHelper.getContext().getString(R.string.want_to_be_your_friend_1, name);
		} else if(arr.size()==2){
			msg = GlobalContextHelper.getContext().getString(R.string.want_to_be_your_friend_2, arr.get(0), arr.get(1));
		} else if(arr.size()==3){
			msg = GlobalContextHelper.getContext().getString(R.string.want_to_be_your_friend_3, arr.get(0), arr.get(1), arr.get(2));
		} else if(arr.size()>0){
			msg = GlobalContextHelper.getContext().getString(R.string.want_to_be_your_friend_4, arr.get(0), arr.get(1), arr.size()-2);
		}
		// The ticker always names only the newest requester.
		String ticker = GlobalContextHelper.getContext().getString(R.string.want_to_be_your_friend_1, name);
		realAddNewFriendNoti(userId, largeIconUrl, R.id.friend_request_noti, GlobalContextHelper.getContext().getString(R.string.friend_request_noti_title), msg, ticker);
	}
	
	private void realAddNewFriendNoti(int userId, String largeIconUrl, int notiId, String title, String msg, String ticker) {
		Intent callbackIntent = new Intent(GlobalContextHelper.getContext(), NewFriendsActivity.class);
		callbackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		FastJSONArray arr = getJson().getJSONArray("user_arr");
		
		// Two or more names switch to inbox style, with one line per name in newest-first order.
		if (arr.size() > 1) {
			NotificationInfoManager.InBoxNotiInfo boxInfo = new NotificationInfoManager.InBoxNotiInfo();
			setNotiInfo(boxInfo);
			for (Object arrMsg : arr) {
				String arrMsg1 = (String)arrMsg;
				boxInfo.mTexts.add(arrMsg1);
			}			
		} else {
			setNotiInfo(new NotificationInfoManager.NotiInfo());
		}
		
		getNotiInfo().setCallbackIntent(callbackIntent);
		getNotiInfo().setId(notiId);
		getNotiInfo().setSmallIconId(R.drawable.notification);
		getNotiInfo().setTitle(title);
		getNotiInfo().setContent(msg);
		getNotiInfo().setTicker(ticker);
		// A single requester shows no count badge, since the number is set to 0.
		getNotiInfo().setNumber(arr.size() > 1? arr.size(): 0);
		
		getNotiInfo().setDefaultAvatarIconById(userId);
		getNotiInfo().loadLargeIcon(largeIconUrl);
		
		getNotiInfo().noti();
	}
}
