package com.fenlabex.view;

import android.os.Bundle;
import android.view.View;

import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * Shown once a reset request for an email account was accepted: tells the user to look for the
 * reset mail. OK closes it.
 */
public class ResetPasswordResult extends DigiBaseActivity {

	@Override
	protected int getContentViewLayout() {
		return R.layout.resetpassword_result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.reset_result_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.recover_password);
	}
}
