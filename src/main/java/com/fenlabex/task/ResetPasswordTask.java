/*
 * Resets an account password using a verifier and shows a cancelable progress dialog while
 * NetworkEngine.resetPassword runs. execute(listener) flattens the account type and the
 * constructor fields into five strings. The reply returns through onFinish to onPostExecute. On a
 * null or error reply that method shows an error alert under the recover-password title, and in
 * every case it reports true or false to the listener.
 */
package com.fenlabex.task;

import android.app.Dialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class ResetPasswordTask {
	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;
	private ITaskSimpleResultListener listener = null;

	private String account;
	private LoginInfo.AccountType account_type;
	private String verifier;
	private String newPassword;
	private String countryCode;
	
	public ResetPasswordTask(DigiBaseActivity view, String account, LoginInfo.AccountType account_type, String verifier, String newPassword, String countryCode) {
		this.view = view;
		this.account = account;
		this.account_type = account_type;
		this.verifier = verifier;
		this.newPassword = newPassword;
		this.countryCode = countryCode;
	}
	
	/**
	 * Repeat calls do nothing because the field is cleared after the first one. An
	 * IllegalArgumentException from dismiss is logged and swallowed.
	 */
	private void cancelProgressDlg() {
		if (progressDlg != null) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}

	public void execute(ITaskSimpleResultListener listener) {
		this.listener = listener;
		progressDlg = DialogBuilder.showProgress(view,
				view.getString(R.string.app_tip), 
				view.getString(R.string.app_waiting), 
				true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelProgressDlg();
					}
				});
		// ""+account_type gives the enum's string form, or "null" if none was given. This order
		// must match the indexes doInBackground reads: type, account, verifier, new password,
		// country code.
		this.execute(""+account_type, account, verifier, newPassword, countryCode);
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		NetworkEngine.getSingleton().resetPassword(info[0], info[1], info[2], info[3], info[4], new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
			// On failure the alert is shown before the progress dialog is closed. Both paths close
			// the dialog before the listener runs.
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result), view.getString(R.string.recover_password));
			cancelProgressDlg();
			
			if (listener != null) {
				listener.onResult(false);
			}
			
			return;
		}
		
		cancelProgressDlg();
		if (listener != null) {
			listener.onResult(true);
		}
	}
}
