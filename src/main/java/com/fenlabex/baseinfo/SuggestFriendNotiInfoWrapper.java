package com.fenlabex.baseinfo;

import android.content.Intent;

import com.alibaba.fastjson.FastJSONArray;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.global.context.helper.GlobalContextHelper;

import java.util.Iterator;

/**
 * Keeps names of newly joined users in the "user_arr" array of the wrapper's JSON, newest first,
 * and shows them all in one notification.
 */
public class SuggestFriendNotiInfoWrapper extends NotiInfoWrapper {
	private static SuggestFriendNotiInfoWrapper sSingleton = new SuggestFriendNotiInfoWrapper();

	public static SuggestFriendNotiInfoWrapper getSingleton() {
		return sSingleton;
	}
	
	public void noti(int uid, String largeIconUrl,String userName) {
		if(!NotificationInfoManager.getSingleton().isEnable()) return;
		
		if(userName==null) return;
		
		FastJSONArray arr = getJson().getJSONArray("user_arr");
		if(arr == null){
			arr = new FastJSONArray();
			getJson().put("user_arr", arr);
		}
		
		// Breaking right after remove stops iteration over the list just modified. A repeated name
		// moves to the front rather than appearing twice.
		for(Object obj: arr){
			String objUserName = (String)obj;
			if(userName.equals(objUserName)){
				arr.remove(objUserName);
				break;
			}
		}
		
		arr.add(0, userName);
		String msg = null;
		// Up to three names are spelled out. From four on, the first two are shown plus a count of
		// the rest, e.g. 5 names give two names and 3.
		if(arr.size()==1){
			msg = GlobalContextHelper.getContext().getString(R.string.have_join_didi_1, userName);
		}else if(arr.size()==2){
			msg = GlobalContextHelper.getContext().getString(R.string.have_join_didi_2, 
										arr.get(0), arr.get(1));
		}else if(arr.size()==3){
			msg = GlobalContextHelper.getContext().getString(R.string.have_join_didi_3, 
									arr.get(0), arr.get(1),arr.get(2));
		}else if(arr.size()>0){
			msg = GlobalContextHelper.getContext().getString(R.string.have_join_didi_4, 
									arr.get(0), arr.get(1),arr.size()-2);
		}
		
		// The ticker always names only the newest user.
		String ticker = GlobalContextHelper.getContext().getString(R.string.have_join_didi_1, userName) ;
		
		realAddNewFriendNoti(uid, largeIconUrl, R.id.suggest_friend_noti,
				GlobalContextHelper.getContext().getString(R.string.suggest_friend_noti_title),
				msg,ticker);
	}
	
	private void realAddNewFriendNoti(int uid,String largeIconUrl,int id,String title,
			String msg,String ticker){
		Intent callbackIntent = new Intent( GlobalContextHelper.getContext(),NewFriendsActivity.class  );
		callbackIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
		
		FastJSONArray arr = getJson().getJSONArray("user_arr");
		// More than one name switches to inbox style with one line per name, newest first. The
		// badge number is the name count, or 0 for a single name.
		if(arr.size()>1){
			NotificationInfoManager.InBoxNotiInfo boxInfo = new NotificationInfoManager.InBoxNotiInfo();
			setNotiInfo(boxInfo);
			Iterator iter = arr.iterator();
			while(iter.hasNext()){
				boxInfo.mTexts.add((String)iter.next());
			}
		}else{
			setNotiInfo(new NotificationInfoManager.NotiInfo());
		}
		getNotiInfo().setCallbackIntent(callbackIntent);
		getNotiInfo().setId(id); //same type will replace current one
		getNotiInfo().setSmallIconId(R.drawable.notification);
		getNotiInfo().setTitle(title);               
		getNotiInfo().setContent(msg);	
		getNotiInfo().setTicker(ticker);
		getNotiInfo().setNumber(arr.size()<=1?0:arr.size());
		getNotiInfo().setDefaultAvatarIconById(uid);
		getNotiInfo().loadLargeIcon(largeIconUrl);
		
		getNotiInfo().noti();
	}
}
