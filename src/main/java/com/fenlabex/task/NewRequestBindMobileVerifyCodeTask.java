/*
 * Asks the server to send a verification code for binding a mobile number and shows a cancelable
 * progress dialog while waiting. execute(listener) opens the dialog and passes the mobile number
 * and country code as info[0] and info[1]. The reply closes the dialog and reports success or
 * failure through the two-argument onResult, carrying the raw JSON in both cases.
 */
package com.fenlabex.task;

import android.app.Dialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class NewRequestBindMobileVerifyCodeTask {

	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;

	private String mobile;
	private String countryCode;

	private ITaskSimpleResultListener listener = null;
	private int account_type ;

	public NewRequestBindMobileVerifyCodeTask(DigiBaseActivity _view,
			String _mobile, String _countryCode) {
		view = _view;
		mobile = _mobile;
		countryCode = _countryCode;
	}
	
	/**
	 * Setting progressDlg to null makes a repeat call a no-op, so a cancel followed by the reply
	 * does not dismiss twice. An IllegalArgumentException from dismiss is printed and ignored.
	 */
	private void cancelProgressDlg() {
		if (null != progressDlg) {
			try {
				progressDlg.dismiss();
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			progressDlg = null;
		}
	}

	public void execute(ITaskSimpleResultListener listener) {
		this.listener = listener;
		// Cancelling the dialog only closes it; the request still runs and the listener is still
		// called.
		progressDlg = DialogBuilder.showProgress(view,
				view.getString(R.string.app_tip),
				view.getString(R.string.app_waiting), true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelProgressDlg();
					}
				});
		execute(mobile, countryCode);
	}

	public void execute(String... info) {
		doInBackground(info);
	}
	

	protected void doInBackground(String... info) {
		
		NetworkEngine.getSingleton().requestBindMobileVerifyCode(info[0], info[1],
				new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
						onPostExecute(content);
					}
				});
	}

	protected void onPostExecute(FastJSONObject result) {
        
		cancelProgressDlg();
		// A null or system-error reply reports false, and any other reply reports true.
		if (null == result || ERROR_CODE.hasSystemErrorCode(result)) {
			if (listener != null)
				listener.onResult(false, result);
		} else {
			if (listener != null)
				listener.onResult(true, result);
		}
	}
}
