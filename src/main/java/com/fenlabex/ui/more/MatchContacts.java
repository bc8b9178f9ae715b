/*
 * Activity for binding a mobile number used to match phone contacts. setView shows one of three
 * scroll frames based on MyUserInfo state: a bound number (frame2), an unverified number awaiting
 * a code (frame3), or nothing bound (frame1). setView runs on every resume and after each delete
 * or unbind, so the frame reflects work done in other screens. Binding opens
 * ResetPasswordInputMobile, and verifying requests a code before opening RegisterValidateNumber.
 * Unbinding asks for confirmation, runs UnbindTask and clears the stored numbers. The back key
 * finishes the screen with result code 1001.
 */
package com.fenlabex.ui.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.RequestBindMobileVerifyCodeTask;
import com.fenlabex.task.UnbindTask;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.ResetPasswordInputMobile;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.activity.DigiTabActivity;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.login.RegisterValidateNumber;

public class MatchContacts extends DigiBaseActivity {
	private Button bind_btn;
	private Button btn_mobile_contact;
	private TextView bind_text;
	private TextView user_phone_number;
	private Button btn_stop_bind;
	private Button verify_btn;
	private ScrollView frame3;
	private ScrollView frame2;
	private ScrollView frame1;
	private Button del_btn;
	private TextView unVerifiedMobileHint;

	@Override
	protected int getContentViewLayout() {
		return R.layout.bindmcontact_status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarTitle(R.string.setting_mobilecontact_match_sync);

		bind_text = (TextView) findViewById(R.id.txt_1);
		String displayText = getString(R.string.mobile_bind_match_info);
		bind_text.setText(displayText);

		// Bind
		bind_btn = (Button) findViewById(R.id.btn_1);
		bind_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBindMobile();
			}
		});

		// Mobile Contact button
		btn_mobile_contact = (Button) findViewById(R.id.mobile_contact);
		btn_mobile_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), InviteFriendsActivity.class);
				intent.putExtra(DigiTabActivity.IntentParam.ACTIVE_TAB.name(), "contact_friends");
				startActivity(intent);
			}
		});

		// Stop Bind
		btn_stop_bind = (Button) findViewById(R.id.stop_bind);
		btn_stop_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUnbindMobile();
			}
		});

		frame1 = (ScrollView) findViewById(R.id.frame1);
		frame2 = (ScrollView) findViewById(R.id.frame2);
		frame3 = (ScrollView) findViewById(R.id.frame3);
		String isFromFind = getIntent().getStringExtra("isFromFind");
		String backBtnText;
		if (isFromFind != null && isFromFind.equals("true")) {
			backBtnText = getString(R.string.app_finds);
		} else {
			backBtnText = getString(R.string.common_back);

		}

		backBtnText = getIntent().getStringExtra("leftBtnTxt");

		// mobile verify

		user_phone_number = (TextView) findViewById(R.id.user_phone_number);

		verify_btn = (Button) findViewById(R.id.bind_m_contact_status_ok_btn);
		verify_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRequestMobileVerifyCode();
			}
		});
		del_btn = (Button) findViewById(R.id.del_btn);
		del_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// After confirmation, deletes the stored unverified number and calls setView so
				// the frame is chosen again from the new state. The negative button does nothing
				// beyond closing the dialog.
				DialogBuilder.alert(MatchContacts.this, R.string.sure_to_delete_it, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						MyUserInfo.getSingleton().deleteUnverifiedMobileNumber(getApplicationContext());
						setView();
					}

				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}

				});
			}

		});
		unVerifiedMobileHint = (TextView) findViewById(R.id.bind_mcontact_verify_hint);
		String is_from_friends = getIntent().getStringExtra("is_from_friends");
		if (is_from_friends != null && is_from_friends.equals("true")) {

		}
	}

	/**
	 * Sends a verification code to the stored unverified number, using the country code saved with
	 * it. An invalid number shows an alert and sends no request. The code-entry screen opens only
	 * when the task reports success.
	 */
	private void doRequestMobileVerifyCode() {
		MyUserInfo userInfo = MyUserInfo.getSingleton();
		String mobile_number = userInfo.getUnverifiedMobileNumber(getApp());
		// The country code is the one stored with the unverified number.
		String countryCode = userInfo.getUnverifiedMobileCountryCode(getApp());
		if (!Utils.isValidMobileNumber(mobile_number)) {
			DialogBuilder.alert(MatchContacts.this, R.string.bind_mcontact_mobile_erro, R.string.app_tip);
			return;
		}

		RequestBindMobileVerifyCodeTask task = new RequestBindMobileVerifyCodeTask(this, mobile_number, countryCode);
		task.execute(new ITaskSimpleResultListener() {
			@Override
			public void onResult(boolean bOk) {
				if (bOk) {
					gotoInputVeryCode();
				}
			}
		});

	}

	/**
	 * Reads the number and country code from MyUserInfo again rather than taking parameters. It
	 * passes them, with from set to bindmobile, as extras to the validation screen.
	 */
	private void gotoInputVeryCode() {
		MyUserInfo userInfo = MyUserInfo.getSingleton();

		String mobile_number = userInfo.getUnverifiedMobileNumber(getApp());
		String countryCode = userInfo.getUnverifiedMobileCountryCode(getApp());

		Intent it = new Intent(this, RegisterValidateNumber.class);
		it.putExtra("mobile_number", mobile_number);
		it.putExtra("from", "bindmobile");
		it.putExtra("countryCode", countryCode);
		startActivity(it);
	}

	/**
	 * Confirmation step before unbinding: the positive button unbinds the "mobile" type and the
	 * negative button just cancels the dialog.
	 */
	private void doUnbindMobile() {
		String messageTitle = getString(R.string.mobile_bind_stop_match);
		String messageBody = getString(R.string.mobile_bind_unmatch_info);
		DialogBuilder.alert(this, messageBody, messageTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				unbind("mobile");
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	/**
	 * A successful request is still checked through the "status" field of the result. If it is
	 * true, the bound number is set to an empty string, any unverified number is deleted, and
	 * setView switches the frame. A false status shows the ERROR_CODE_10051 message. A failed
	 * request shows the system error message that ERROR_CODE derives from the result.
	 */
	private void unbind(String type) {
		UnbindTask task = new UnbindTask(this, type);
		task.execute(new ITaskSimpleResultListener() {

			@Override
			public void onResult(boolean bOk, FastJSONObject result) {

				if (bOk) {

					boolean isSuccess = result.getBoolean("status");
					// 解除成功
					if (isSuccess) {
						MyUserInfo.getSingleton().setMobileNumber("");
						MyUserInfo.getSingleton().deleteUnverifiedMobileNumber(getApplicationContext());
						setView();

					}
					// 解除失败
					else {

						DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
								.setMessage(getString(R.string.ERROR_CODE_10051)).show();
					}

				}
				// 解除失败
				else {
					DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
							.setMessage(ERROR_CODE.getSystemErrorMsg(getBaseContext(), result)).show();
				}

			}
		});
	}

	/**
	 * Opens mobile entry with from set to bindmobile; the bind itself happens there, and onResume
	 * picks up the new state on return.
	 */
	private void doBindMobile() {
		Intent it = new Intent(this, ResetPasswordInputMobile.class);
		it.putExtra("from", "bindmobile");
		startActivity(it);
	}

	// -------------Override begin-------------

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here is needed because binding and verification finish in other activities,
		// and this screen only learns of it when it comes back to the foreground.
		setView();
	}

	/**
	 * The bound state is checked first, so a stored unverified number is ignored while a number is
	 * bound. Only when nothing is bound does a non-null unverified number select frame3. Otherwise
	 * frame1 offers binding.
	 */
	public void setView() {
		MyUserInfo userInfo = MyUserInfo.getSingleton();

		// Binded
		if (userInfo.getIsBindMobile(getApp()).booleanValue()) {
			frame1.setVisibility(View.GONE);
			frame2.setVisibility(View.VISIBLE);
			frame3.setVisibility(View.GONE);
			if (MyUserInfo.getSingleton().getIsBindMobile(getApp()).booleanValue()) {
				user_phone_number.setVisibility(View.VISIBLE);
				String txt = getString(R.string.resetpwd_your_mobile_number_hint, MyUserInfo.getSingleton().getMobileNumber());
				user_phone_number.setText(txt);
			} else {
				user_phone_number.setVisibility(View.GONE);
			}
			setActionBarTitle(R.string.setting_mobilecontact_match_sync);
		}
		// Not bind ,But Verify mobile not complete
		else if (userInfo.getUnverifiedMobileNumber(getApp()) != null) {
			frame1.setVisibility(View.GONE);
			frame2.setVisibility(View.GONE);
			frame3.setVisibility(View.VISIBLE);

			// The hint is the formatted unverified number followed by the not-verified suffix
			// text.
			String hint_txt = getString(R.string.resetpwd_your_mobile_number_hint, userInfo.getUnverifiedMobileNumber(getApp())) + getString(R.string.mobile_bind_not_verify_hint_txt);
			unVerifiedMobileHint.setText(hint_txt);
			setActionBarTitle(R.string.setting_mobilecontact_match_sync);
		}
		// Not bind , allow to binmobile
		else {
			frame1.setVisibility(View.VISIBLE);
			frame2.setVisibility(View.GONE);
			frame3.setVisibility(View.GONE);
			setActionBarTitle(R.string.setting_mobilecontact_match_sync);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result code is set before finishing. MyAccount starts this screen with request
			// code 1001 and gets this result in its onActivityResult. Returning true consumes the
			// key so the default back handling does not also run.
			setResult(1001);

			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// ---------------Override end--------------

	public void setActionBarTitle(int id) {
		// getSupportActionBar returns null when the activity has no action bar. The resulting
		// exception is caught and logged, so the title is simply not set.
		try {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
