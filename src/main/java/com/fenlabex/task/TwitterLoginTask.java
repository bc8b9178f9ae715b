/*
 * Completes a login by sending two strings to NetworkEngine.twitterLogin and storing the returned
 * user id, token and token secret in the LoginInfo singleton. The progress dialog appears as soon
 * as the task is constructed and is not user-cancelable, so it stays up until onPostExecute closes
 * it. A null or error reply clears the stored session info without an alert. On success the
 * application is told of the login and the user's profile is reloaded.
 */
package com.fenlabex.task;

import android.app.Dialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.TwitterLogin;
import com.fenlabex.view.activity.DigiBaseActivity;

public class TwitterLoginTask {
	private DigiBaseActivity view = null;
	private Dialog progrressDlg = null;
	
	public TwitterLoginTask(DigiBaseActivity view) {
		this.view = view;
		progrressDlg = DialogBuilder.showProgress(
				view,
				view.getString(R.string.app_tip),
				view.getString(R.string.app_waiting), 
				false,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelProgressDlg();
					}
				});
	}
	
	/**
	 * This checks isShowing before dismissing. Clearing the field makes any later call a no-op.
	 */
	private void cancelProgressDlg() {
		if (progrressDlg != null) {
			if (progrressDlg.isShowing()) {
				try {
					progrressDlg.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			progrressDlg = null;
		}
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		// The caller must supply both info[0] and info[1]. No listener overload exists, so results
		// surface only through LoginInfo and the application.
		NetworkEngine.getSingleton().twitterLogin(info[0], info[1], new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}

		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
			cancelProgressDlg();
			
			TwitterLogin.clearSessionInfo(view.getApplicationContext());
			return;
		}
		
		DigiApplication app = view.getApp();
		
		LoginInfo loginInfo = LoginInfo.getSingleton();
		try {
			loginInfo.setId(result.getIntValue("user_id"));
			loginInfo.setToken(result.getString("oauth_token"));
			loginInfo.setTokenSecret(result.getString("oauth_token_secret"));
		} catch (Throwable e) {
			cancelProgressDlg();
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result), view.getString(R.string.login_err_title));
			return;
		}
		loginInfo.setAuthorized(true);
		cancelProgressDlg();
		
		app.loginSuccess(true);
		
		// get user info
		MyUserInfo.getSingleton().loadNewest();
	}
}
