/*
 * Requests a verification code for binding a mobile number and shows a cancelable progress dialog
 * while the request runs. execute(listener) shows the dialog and passes the mobile number and
 * country code on as varargs. NetworkEngine's callback lands in onPostExecute, which closes the
 * dialog, shows an alert on a null or error reply, and tells the listener true or false.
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

public class RequestBindMobileVerifyCodeTask {
	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;
	private ITaskSimpleResultListener listener = null;
	private int account_type;
	private String mobile;
	private String countryCode;

	public RequestBindMobileVerifyCodeTask(DigiBaseActivity view, String mobile, String countryCode) {
		this.view = view;
		this.mobile = mobile;
		this.countryCode = countryCode;
	}
	
	/**
	 * The null check plus the reset to null mean repeat calls from the cancel listener and from
	 * the reply do nothing. An IllegalArgumentException from dismiss is logged, so the result is
	 * still delivered.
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
						// Cancelling only closes the dialog. The request keeps running and the
						// listener is still called when the reply arrives.
						cancelProgressDlg();
					}
				});
		this.execute(mobile, countryCode);
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		// Needs at least two values, with the mobile number first and the country code second.
		// Fewer values throw ArrayIndexOutOfBoundsException.
		NetworkEngine.getSingleton().requestBindMobileVerifyCode(info[0], info[1], new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		cancelProgressDlg();
		
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result), view.getString(R.string.app_tip));

			if (listener != null) {
				listener.onResult(false);
			}
			
			return;
		}
		
		if (listener != null) {
			listener.onResult(true);
		}
	}
}
