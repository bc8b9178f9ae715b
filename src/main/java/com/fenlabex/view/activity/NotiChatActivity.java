/*
 * Opened from a chat notification. With a nonzero session id and a non-empty type, it opens that
 * chat through ChatMsgInfoManager. Otherwise it opens the main frame on the chat-messages tab. The
 * call notification is also cancelled when isFromCall is set.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.MainFrameFragment;

public class NotiChatActivity extends DigiBaseActivity
{
	public enum IntentParam
	{
		sessionId,
		type,
		isFromCall;
	}
	
	@Override
	protected int getContentViewLayout()
	{
		return -1;
	}
	
	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null)
		{
			// Missing keys read as false, 0 or null, so partial extras fall through to the main
			// frame.
			boolean isFromCall = mBundle.getBoolean(IntentParam.isFromCall.name());
			if (isFromCall)
			{
				NotificationInfoManager.getSingleton().cancelNoti(R.id.call_noti);
			}
			int sessionId = mBundle.getInt(IntentParam.sessionId.name());
			String type = mBundle.getString(IntentParam.type.name());
			if (LogUtility.isEnable())
			{
				LogUtility.trace("test_noti_chat_1: " + sessionId + "  " + type);
			}
			
			if (sessionId != 0 && !TextUtils.isEmpty(type))
			{
				if (LogUtility.isEnable())
				{
					LogUtility.trace("test_noti_chat_3: startChat");
				}
				ChatMsgInfoManager.getSingleton().gotoChat(this, sessionId, type);
				finish();
				// Returns so the main-frame fallback below is skipped.
				return;
			}
		}
		if (LogUtility.isEnable())
		{
			LogUtility.trace("test_noti_chat_4: startMainFrame");
		}
		// The tab is set before the main frame starts, so it opens on chat messages.
		MainFrameFragment.setTab("CHAT_MESSAGES");
		startMainFrame();
		finish();
	}
}
