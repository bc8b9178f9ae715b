/*
 * Base for login and registration screens. Subclasses call doRegister, doLogin or doFacebookLogin,
 * which start the request on LoginInfo and show a progress dialog. On each resume a receiver for
 * login broadcasts is added. An error closes the dialog and shows an alert, and a valid login
 * opens LaunchActivity and finishes this one. Cancelling either dialog cancels every pending login
 * and registration.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public abstract class LoginBaseActivity extends MobileValidationBaseAcitvity {
	
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver instance is created on each resume.
		addForegroundReceiver(new LoginStateReceiver());
	}
	
	private class LoginStateReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId[] getActionNames() {
			return new BroadcastId[] {BroadcastId.LoginInfo, BroadcastId.LoginInfoError};
		}

		@Override
		public void onReceive(BroadcastId id, Object... paramArgs) {
			// Broadcasts arriving while the activity is finishing are logged with a stack trace
			// and ignored.
			if (isFinishing()) {
				LogUtility.error("activity destroyed", new Exception());
				return;
			}
			
			if (id == BroadcastId.LoginInfoError) {
				removeProgressDlg();
				// The first broadcast argument is cast to ERROR_CODE.ErrorInfo.
				ERROR_CODE.ErrorInfo errorInfo = (ERROR_CODE.ErrorInfo) paramArgs[0];
				String msg = errorInfo.errorMessage;
				
				String title = (String)getBaseContext().getString(R.string.login_err_title);
				
				// A missing title or message is only traced; the alert is shown anyway.
				if (title == null || msg == null) {
					if (LogUtility.isEnable()) {
						LogUtility.trace("show_login_failed_dialog: title or msg is null." + title + " " + msg);
					}
				}
				DialogBuilder.alert(LoginBaseActivity.this, msg, title);
				
				// Error code 10025 calls onPasswordError, an empty hook here that subclasses may
				// override.
				if (errorInfo.errorCode == 10025) {
					onPasswordError();
				}
			} else if (id == BroadcastId.LoginInfo) {
				// A LoginInfo broadcast with an invalid login is ignored, and the dialog stays
				// open.
				if (LoginInfo.getSingleton().isValid()) {
					removeProgressDlg();
					Intent intent = new Intent(LoginBaseActivity.this, LaunchActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing LaunchActivity
					// in the task.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	protected void doRegister(String mobile_number, String password, String verifier, String nickname, String countryCode) {
		LoginInfo.getSingleton().register(this, mobile_number, password, verifier, nickname, countryCode);
		createWaitPorgressDialog();
	}
	protected void doLogin(String mobile_number, String password, String countryCode, LoginInfo.AccountType type) {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		LoginInfo.getSingleton().login(this, mobile_number, password, countryCode, type);
		createProgressDialog();
	}
	/**
	 * Login without a country code passes an empty string.
	 */
	protected void doLogin(String id, String password, LoginInfo.AccountType type) {
		doLogin(id, password, "", type);
	}
	public void doFacebookLogin() {
		WebLog.getSingleton().fbLoginClickOtherLogin();
		LoginInfo.getSingleton().facebookLogin(this);
		createWaitPorgressDialog();
	}
	/**
	 * Holds at most one dialog: both create methods do nothing while one is shown, and
	 * removeProgressDlg clears the field so a later one can appear.
	 */
	private Dialog progressDlg = null;
	private void createProgressDialog() {
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this, 
					getString(R.string.app_tip),
					getString(R.string.login_logining),
					true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface paramDialogInterface) {
							removeProgressDlg();
							LoginInfo.getSingleton().cancelAllLoginAndRegister();
						}
					});
		}
	}
	private void removeProgressDlg() {
		if (progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}

	private void createWaitPorgressDialog() {
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this, 
					getString(R.string.app_tip),
					getString(R.string.app_waiting),
					false,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
							LoginInfo.getSingleton().cancelAllLoginAndRegister();
						}
					});
		}
	}
	
	/**
	 * Called on login error code 10025.
	 */
	public void onPasswordError() {
		
	}
}
