/*
 * Asks the server, through NetworkEngine.requestBindEmailVerifyCode, to send a verification code
 * to an email address for binding. execute(listener) shows a cancelable progress dialog and passes
 * the email as the only vararg. The reply comes back through onFinish to onPostExecute. That
 * method closes the dialog, shows the system error text on a null or error reply, and reports the
 * outcome to the listener as true or false.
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

public class SendValidateEmailTask {
	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;
	private ITaskSimpleResultListener listener = null;
	private String email;

	public SendValidateEmailTask(DigiBaseActivity view, String email) {
		this.view = view;
		this.email = email;
	}
	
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
						// Cancelling closes only the dialog. The request continues, and
						// onPostExecute still reports to the listener.
						cancelProgressDlg();
					}
				});
		this.execute(email);
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		// Reads only info[0], so calling execute with no strings throws
		// ArrayIndexOutOfBoundsException.
		NetworkEngine.getSingleton().requestBindEmailVerifyCode(info[0], new DigiJsonHttpResponseHandler() {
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
