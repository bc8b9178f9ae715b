package com.fenlabex.baseinfo;

import android.content.Intent;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.NotiChatActivity;
import com.global.context.helper.GlobalContextHelper;

/**
 * The chat-message notification; an open chat clears it.
 */
public class ChatNotiInfoWrapper extends NotiInfoWrapper {
	private static ChatNotiInfoWrapper sSingleton = new ChatNotiInfoWrapper();

	public static ChatNotiInfoWrapper getSingleton() {
		return sSingleton;
	}

	/**
	 * Shows the row's last message; a tap opens its chat through NotiChatActivity.
	 */
	public void noti(ChatMsgInfo item) {
		Intent intent = new Intent(GlobalContextHelper.getContext(), NotiChatActivity.class);
		intent.putExtra(NotiChatActivity.IntentParam.sessionId.name(), item.getSessionId());
		intent.putExtra(NotiChatActivity.IntentParam.type.name(), item.getType());
		NotificationInfoManager.NotiInfo notifyInfo = new NotificationInfoManager.NotiInfo();
		setNotiInfo(notifyInfo);
		notifyInfo.setId(R.id.chat_noti);
		notifyInfo.setCallbackIntent(intent);
		notifyInfo.setTitle(item.getName());
		notifyInfo.setContent(item.getLastText());
		notifyInfo.setTicker(item.getLastText());
		notifyInfo.setSmallIconId(R.drawable.ic_notification_msg);
		notifyInfo.setDefaultAvatarIconById(item.getSessionId());
		notifyInfo.loadLargeIcon(item.getIconUrl());
		notifyInfo.noti();
	}
}
