/*
 * Submits a verification code to NetworkEngine.checkVerifyCode, together with its code type,
 * country code, account and account type, and reports pass or fail as a boolean. A null reply or a
 * system error code shows an alert with the server's message; success only notifies the listener.
 * The checkInNextView flag decides when a failure's false is delivered: at once, or only after the
 * user taps the alert's button.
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

public class CheckVerifyCodeTask {
	
	private DigiBaseActivity view = null;
	
	private Dialog progressDlg = null;
	
	private ITaskSimpleResultListener listener = null;

	private boolean checkInNextView = false;
	
	private String code;
	
	private String codeType;
	
	private String countryCode;
	
	private String account;
	
	private LoginInfo.AccountType accountType;
	
	public CheckVerifyCodeTask(final DigiBaseActivity _view, String _code, String _codeType, String _countryCode, String _account, LoginInfo.AccountType _accountType) {
		view = _view;
		code = _code;
		codeType = _codeType;
		countryCode = _countryCode;
		account = _account;
		accountType = _accountType;
	}
	
	public void setCheckInNextview(final boolean b){
		checkInNextView = b;
	}
	
	/**
	 * Dismisses and releases the progress dialog if one is held. The IllegalArgumentException that
	 * dismiss can throw when the dialog's window is already detached is swallowed. Clearing the
	 * field makes later calls do nothing.
	 */
	private void cancelProgressDlg() {
		if (progressDlg != null) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
			}
			progressDlg = null;
		}
	}
	
	public void execute(final ITaskSimpleResultListener listener) {
		this.listener = listener;
		// The account type is sent as its string form, which is the enum name unless toString is
		// overridden; a null type becomes the text null.
		execute(code, codeType, countryCode, account, "" + accountType);
	}
	
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... info) {
		NetworkEngine.getSingleton().checkVerifyCode(info[0], info[1], info[2], info[3], info[4], new DigiJsonHttpResponseHandler(){
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}});
	}
	
	
	protected void onPostExecute(final FastJSONObject result) {
		cancelProgressDlg();
		if (null == result || ERROR_CODE.hasSystemErrorCode(result)) {
			if (checkInNextView) {
				DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view.getApplicationContext(), result), view.getString(R.string.app_tip), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null){
							listener.onResult(false);
						}
					}
				});
			} else {
				DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view.getApplicationContext(), result),  view.getString(R.string.app_tip));
				if (listener != null) {
					listener.onResult(false);
				}
			}
		} else {
			if (listener != null){
				listener.onResult(true);
			}

		}

	}


}
