/*
 * Starts password recovery for an account and shows a cancelable progress dialog while
 * NetworkEngine.retrievePassword runs, then reduces the reply to a success flag. execute(listener)
 * passes the account type's string form, the account and the country code as varargs.
 * onPostExecute closes the dialog first. On a null or error reply it then shows an alert under the
 * recover-password title and reports false; otherwise it reports true.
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

public class RetrievePasswordTask {
	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;
	private ITaskSimpleResultListener listener = null;
	
	private String account;
	private String countryCode;
	private LoginInfo.AccountType account_type;
	
	public RetrievePasswordTask(DigiBaseActivity view, String account, String countryCode, LoginInfo.AccountType account_type) {
		this.view = view;
		this.account = account;
		this.countryCode = countryCode;
		this.account_type = account_type;
	}
	
	/**
	 * Clearing the field after dismissing turns a second call, from the cancel listener or from
	 * the reply, into a no-op. An IllegalArgumentException from dismiss is only logged.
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
		this.execute(""+account_type, account, countryCode);
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		// Expects three values in the order type, account, country code. Fewer values throw
		// ArrayIndexOutOfBoundsException.
		NetworkEngine.getSingleton().retrievePassword(info[0], info[1], info[2], new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		cancelProgressDlg();
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result), view.getString(R.string.recover_password));
			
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
