/*
 * Posts a missed-call notification for one user through a single shared instance. noti builds a
 * NotificationInfoManager.NotiInfo whose tap intent opens NotiCallActivity with the user id. It
 * adds two action buttons: one opens NotiCallActivity again, the other opens NotiChatActivity for
 * a one-to-one chat whose session id is the same user id. It then hands the info to its noti
 * method.
 */
package com.fenlabex.baseinfo;

import android.app.PendingIntent;
import android.content.Intent;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.NotiCallActivity;
import com.fenlabex.view.activity.NotiChatActivity;
import com.global.context.helper.GlobalContextHelper;

public class CallNotiInfoWrapper extends NotiInfoWrapper{
	private enum RequestCode{
    	None,
    	Call,
    	Chat,
    }
	
	private static CallNotiInfoWrapper sSingleton = new CallNotiInfoWrapper();
	public static CallNotiInfoWrapper getSingleton(){
		return sSingleton;
	}
	
	/**
	 * userId is used both as the call target and as the chat session id; setDefaultAvatarIconById
	 * runs before loadLargeIcon on imageUrl.
	 */
	public void noti(int userId, String content, String imageUrl){
    	Intent callbackIntent = new Intent(GlobalContextHelper.getContext(), NotiCallActivity.class);
		callbackIntent.putExtra(NotiCallActivity.IntentParam.UserId.name(), userId);
    	
    	NotificationInfoManager.NotiInfo notifyInfo = new NotificationInfoManager.NotiInfo();
    	setNotiInfo(notifyInfo);
    	notifyInfo.setId(R.id.call_noti);
		notifyInfo.setCallbackIntent(callbackIntent);
		notifyInfo.setTitle(GlobalContextHelper.getContext().getString(R.string.call_noti_title));
		notifyInfo.setContent(content);
		notifyInfo.setSmallIconId(R.drawable.ic_notification_miss);
		notifyInfo.setDefaultAvatarIconById(userId);
		notifyInfo.loadLargeIcon(imageUrl);
		
		
		// The call button reuses callbackIntent. FLAG_UPDATE_CURRENT gives any existing matching
		// PendingIntent the new extras, so a repeated notice carries the latest userId.
		PendingIntent contentIntent = PendingIntent.getActivity(GlobalContextHelper.getContext(), R.id.call_noti_call_button, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationInfoManager.ActionInfo actionInfo = new NotificationInfoManager.ActionInfo(R.drawable.ic_notification_call,
				GlobalContextHelper.getContext().getString(R.string.call), contentIntent);
		notifyInfo.addAction(actionInfo);
		
		
		
		Intent intent = new Intent(GlobalContextHelper.getContext(), NotiChatActivity.class);
		intent.putExtra(NotiChatActivity.IntentParam.sessionId.name(), userId);
		intent.putExtra(NotiChatActivity.IntentParam.type.name(), "pvp_chat");
		intent.putExtra(NotiChatActivity.IntentParam.isFromCall.name(), true);
		
		// Each button gets its own request code, so the two PendingIntents stay separate.
		contentIntent = PendingIntent.getActivity(GlobalContextHelper.getContext(), R.id.call_noti_chat_button, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		actionInfo = new NotificationInfoManager.ActionInfo(R.drawable.ic_notification_msg,
				GlobalContextHelper.getContext().getString(R.string.chat), contentIntent);
		notifyInfo.addAction(actionInfo);
		
		notifyInfo.noti();
    }
}
