/*
 * Opened from the call notification. It cancels that notification and, when the intent carries a
 * nonzero user id, starts an audio call to that user through WebRTCManager. It finishes without
 * showing anything.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;

import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.view.R;

public class NotiCallActivity extends DigiBaseActivity
{
	public enum IntentParam
	{
		UserId;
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
		NotificationInfoManager.getSingleton().cancelNoti(R.id.call_noti);
		// A missing extra reads as 0, and then no call is placed.
		int userId = getIntent().getIntExtra(IntentParam.UserId.name(), 0);
		if (userId != 0)
		{
			UserBean userBean = UserInfoManager.getSingleton().getUser(userId);
			WebRTCManager.getSingleton().call(userBean, WebRTCManager.CallType.Audio);
			// callType is audio
		}
		
		finish();
	}
}
