/*
 * Starts password recovery for an account of a given AccountType and shows a cancelable progress
 * dialog until the server replies. execute(listener) shows the dialog and sends the account type
 * as a string, the account and the country code as info[0] to info[2]. onPostExecute closes the
 * dialog and reports true or false together with the raw reply.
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

public class NewRetrievePasswordTask {

	private DigiBaseActivity view = null;
	private Dialog progressDlg = null;

	private LoginInfo.AccountType account_type;
	private String account;
	private String countryCode;

	private ITaskSimpleResultListener listener = null;

	public NewRetrievePasswordTask(DigiBaseActivity _view, String _account,
			String _countryCode, LoginInfo.AccountType _account_type) {
		view = _view;
		account = _account;
		countryCode = _countryCode;
		account_type = _account_type;
	}

	/**
	 * Setting the field to null after dismissing lets both a user cancel and the later reply call
	 * this without dismissing twice. An IllegalArgumentException from dismiss is printed and
	 * ignored.
	 */
	private void cancelProgressDlg() {
		if (null != progressDlg) {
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
				view.getString(R.string.app_waiting), true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelProgressDlg();
					}
				});
		// String concatenation turns the enum into its toString value, which by default is the
		// constant's name.
		execute("" + account_type, account, countryCode);
	}

	public void execute(String... info) {
		doInBackground(info);
	}

	protected void doInBackground(String... info) {

		NetworkEngine.getSingleton().retrievePassword(info[0], info[1],
				info[2], new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
						onPostExecute(content);
					}
				});
	}

	protected void onPostExecute(FastJSONObject result) {

		cancelProgressDlg();
		// Success means a non-null reply without a system error code; the listener receives the
		// JSON either way.
		if (null == result || ERROR_CODE.hasSystemErrorCode(result)) {
			if (listener != null)
				listener.onResult(false, result);
		} else {
			if (listener != null)
				listener.onResult(true, result);
		}
	}

}
