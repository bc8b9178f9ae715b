/*
 * Builds a change-password dialog on top of the base settings alert dialog, which asks for a title
 * and a view and then calls the positive handler when the user confirms. On confirm, both fields
 * must pass Utils.isValidPassword and must differ. The old one must also match any locally stored
 * password before NetworkEngine.updatePassword is called. The asynchronous reply either raises an
 * error alert or stores the new password in LoginInfo and notifies the finish listener.
 */
package com.fenlabex.settings.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class SettingsMyProfileChangePasswordDialog extends
		BaseSettingsAlertDialogFragment {
	
	private EditText mOldPasswordEditText;
	private EditText mNewPasswordEditText;
	private View mAlertDialogView;
	
	@Override
	public void initiateAlertDialogTitle() {
		String title = getString(R.string.change_password);
		setAlertDialogTitle(title);
	}

	@Override
	public void initiateAlertDialogView() {
		
		// Inflated with a null parent and handed to the base class through setAlertDialogView.
		// Both EditText fields are read from this view later, so this must run before the positive
		// button can fire.
		mAlertDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.settings_dialog_view_myprofile_changepassword, null);
		mOldPasswordEditText = (EditText)mAlertDialogView.findViewById(R.id.et_old_password);
		mNewPasswordEditText = (EditText)mAlertDialogView.findViewById(R.id.et_new_password);
	
		setAlertDialogView(mAlertDialogView);
	}

	@Override
	public void onNegativeButtonClicked() {
	}

	@Override
	public void onPositiveButtonClicked() {
		
		String oldPassword = mOldPasswordEditText.getEditableText().toString();
		final String newPassword = mNewPasswordEditText.getEditableText().toString();
		boolean isValidPasswordFormat = true;
		// The old password is checked first, so if both are malformed only one alert appears.
		if(Utils.isValidPassword(oldPassword) == false) {
            DialogBuilder.alert(getActivity(),getString(R.string.ERROR_CODE_10025),getString(R.string.app_tip));
            isValidPasswordFormat = false;
        } else if (Utils.isValidPassword(newPassword) == false) {
        	DialogBuilder.alert(getActivity(),getString(R.string.ERROR_CODE_10025),getString(R.string.app_tip));
            isValidPasswordFormat = false;
		}
		if(isValidPasswordFormat == true) 
        {
        	if (oldPassword.equals(newPassword)) {
				DialogBuilder.alert(getActivity(),getString(R.string.update_psw_must_differ),getString(R.string.app_tip));
	 		} else {
	 			String savedPassword = LoginInfo.getSingleton().getPassword();
	 			// A null or empty saved password skips the local comparison and leaves the server
	 			// to judge the old password.
	 			if(savedPassword != null && savedPassword.length() > 0 && !savedPassword.equals(oldPassword)) {
	 				DialogBuilder.alert(getActivity(),getString(R.string.update_psw_old_password_is_wrong),getString(R.string.app_tip));
	 			} else {
	 				// Captured now because the reply arrives later and the alerts inside the
	 				// callback need an activity reference.
	 				final Activity host = getActivity();
	 				NetworkEngine.getSingleton().updatePassword(oldPassword, newPassword, new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							if(content == null || (ERROR_CODE.hasSystemErrorCode(content))) {
								DialogBuilder.alert(host, ERROR_CODE.getSystemErrorMsg(host, content),
														host.getString(R.string.app_tip));
							} else {
								// Stored only after the server accepts the change, so a failed
								// request leaves the saved password as it was.
								LoginInfo.getSingleton().setPassword(newPassword);
								if(getOnAsyncTaskFinishListener() != null) {
									getOnAsyncTaskFinishListener().onFinish();                                      
								}
			                    DialogBuilder.showToastCenter(R.string.resetpwd_ok_msg);
							}
						}

					});
	 			}
	 		}
			
        }
	}

	
}
