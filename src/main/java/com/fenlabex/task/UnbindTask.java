/*
 * Unbinds an account of the given type through NetworkEngine.unBind and shows a cancelable
 * progress dialog until the reply arrives. onPostExecute passes the listener both a success flag
 * and the raw reply, so callers can read details even on failure. A null or error reply also
 * triggers an alert with the system error text.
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

public class UnbindTask {
	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;
	private ITaskSimpleResultListener listener = null;
	private String accountType;
	public UnbindTask(DigiBaseActivity view, String accountType) {
		this.view = view;
		this.accountType = accountType;
	}
	
	/**
	 * The field is cleared after dismissing, so the cancel listener and onPostExecute can both
	 * call this. An IllegalArgumentException from dismiss is only logged.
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
		this.execute(accountType);
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... info) {
		NetworkEngine.getSingleton().unBind(info[0], new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		cancelProgressDlg();
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
			// The alert gets a null title here, while the other tasks pass a string resource.
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result), null);

			if (listener != null) {
				listener.onResult(false, result);
			}
			
			return;
		}
		
		if (listener != null) {
			listener.onResult(true, result);
		}
	}
}
