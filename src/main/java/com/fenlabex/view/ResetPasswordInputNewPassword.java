package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.ResetPasswordTask;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * Last step of a reset by mobile: takes the new password for the number whose code was checked
 * (extras verifier, mobile_number, countryCode), then opens the mobile login.
 */
public class ResetPasswordInputNewPassword extends DigiBaseActivity {
	private EditText txtPassword;
	private String verifier;
	private String mobileNumber;
	private String countryCode;

	@Override
	protected int getContentViewLayout() {
		return R.layout.resetpassword_input_new_password;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			verifier = extra.getString("verifier");
			mobileNumber = extra.getString("mobile_number");
			countryCode = extra.getString("countryCode");
		}
		txtPassword = (EditText) findViewById(R.id.reset_new_password_et);
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.recover_password);
	}

	private void resetPassword() {
		String pass = txtPassword.getText().toString();
		if (!Utils.isValidPassword(pass)) {
			DialogBuilder.alert(this, R.string.verify_password_tip, R.string.incorrect_password);
			return;
		}
		new ResetPasswordTask(this, mobileNumber, LoginInfo.AccountType.PhoneNumber, verifier, pass, countryCode)
				.execute(new ITaskSimpleResultListener() {
					@Override
					public void onResult(boolean bOk) {
						if (bOk) {
							DialogBuilder.showToastCenter(R.string.successful);
							Intent it = new Intent(ResetPasswordInputNewPassword.this, LoginByMobile.class);
							it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(it);
							finish();
						}
					}
				});
	}
}
