/*
 * Collects a country code and phone number for sign-up, asks NetworkEngine to send a verification
 * code, and routes the reply to the next screen. onCreate wires the views: the phone field is
 * prefilled from the device and the code and country labels from the locale. Both the button and
 * the keyboard's Next action pass the code and number to createMobileNumberVerificationDialog.
 * onNextStep shows a progress dialog, stores the combined number in mobile_number and starts
 * RequestRegisterVerifierTask. Its onPostExecute dismisses the dialog and opens the code-entry
 * screen, the set-password screen or an error dialog, while the country picker reports back
 * through onActivityResult under request code 100.
 */
package com.fenlabex.view.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.CountryCodeSelectUI;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.RegByMobileSetPwd;
import com.fenlabex.view.activity.LoginBaseActivity;
import com.fenlabex.view.activity.RegisterValidateCodeActivity;

// 手机号注册
public class Register extends LoginBaseActivity {
	/**
	 * Code label text plus the typed digits, set in onNextStep and read later by onPostExecute; a
	 * label "+1" and digits "5550100" give "+15550100".
	 */
	private String mobile_number;

	private LinearLayout countryCodeSelect;

	private TextView country;
	private TextView code;

	private EditText regbymobilereg_mobile_et;
	private Button login_btn;
	private Button btnDigiterm;
	private Button btnPrivacy;
	private Button fb_login_btn;

	/**
	 * Held so cancelProgressDlg can dismiss it; null whenever no progress dialog is showing.
	 */
	private Dialog progrressDlg;

	@Override
	protected int getContentViewLayout() {
		return R.layout.regbymobile_reg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String phone_num = Utils.getPhoneNumber(this);

		regbymobilereg_mobile_et = (EditText) findViewById(R.id.regbymobilereg_mobile_et);
		// Prefills only when the device reports a non-empty number; otherwise the layout's default
		// text stays.
		if (Utils.isNoEmpty(phone_num)) {
			regbymobilereg_mobile_et.setText(phone_num);
		}

		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// code is assigned further down in onCreate, but this runs only on click, after
				// onCreate has returned.
				String codeStr = code.getText().toString();
				String number = regbymobilereg_mobile_et.getText().toString();
				createMobileNumberVerificationDialog(codeStr, number);
			}
		});

		countryCodeSelect = (LinearLayout) findViewById(R.id.country_code_ll);
		code = (TextView) countryCodeSelect.findViewById(R.id.country_code);
		country = (TextView) countryCodeSelect.findViewById(R.id.country_name);
		// Index 0 is the dialing code without a plus sign and index 1 the country name; an empty
		// entry leaves that label at its layout default.
		String[] codeAndName = Utils.getLocalContryCodeAndName(this);
		if (codeAndName != null) {
			if (!codeAndName[0].equals("")) {
				code.setText("+" + codeAndName[0]);
			}
			if (!codeAndName[1].equals("")) {
				country.setText(codeAndName[1]);
			}
		}

		countryCodeSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent(Register.this,
						CountryCodeSelectUI.class);
				localIntent.putExtra("country_name", country.getText());
				localIntent.putExtra("country_code", code.getText());
				// Request code 100 is the value onActivityResult checks before applying the picked
				// country.
				startActivityForResult(localIntent, 100);
			}
		});

		btnDigiterm = (Button) findViewById(R.id.reg_digisocialterm);
		btnDigiterm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("http://www.vendor.example/copyright/terms.php");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		btnPrivacy = (Button) findViewById(R.id.reg_privacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("http://www.vendor.example/copyright/policy.php");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		regbymobilereg_mobile_et
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the Next action is consumed; other actions return false and get the
						// default handling.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							String codeStr = code.getText().toString();
							String number = regbymobilereg_mobile_et.getText()
									.toString();
							createMobileNumberVerificationDialog(codeStr,
									number);
							handled = true;
						}
						return handled;
					}
				});

		// add facebook login button
		fb_login_btn = (Button) findViewById(R.id.fb_login);
		fb_login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFacebookLogin();
			}
		});
	}

	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.register);
	}

	private boolean checkNumberIsOk() {
		String number = regbymobilereg_mobile_et.getText().toString();
		// Validates the whole string, label plus digits, so "+1" and "5550100" are checked as
		// "+15550100".
		return Utils.isValidMobileNumber(code.getText().toString() + number);
	}

	// 输入手机号码，发送给服务器，请求获取验证码
	protected void onNextStep() {
		showProgressDlg();
		mobile_number = code.getText() + regbymobilereg_mobile_et.getText().toString();
		String countryCode =code.getText().toString();
		// Arguments are positional: doInBackground sends info[0] as the full number, info[1] as
		// the code label and info[2] as the literal "normal".
		new RequestRegisterVerifierTask().execute(mobile_number,countryCode,"normal");
	}

	/**
	 * A plain class, not a background task: execute calls doInBackground directly on the caller's
	 * thread, and the reply arrives later through the handler's onFinish.
	 */
	private class RequestRegisterVerifierTask {
		public void execute(String... info) {
			doInBackground(info);
		}

		protected void doInBackground(String... info) {
			NetworkEngine.getSingleton().requestRegisterVerifyCode(
					info[0],
					info[1],
					info[2],
					false,
					new DigiJsonHttpResponseHandler() {

						@Override
						public void onFinish(FastJSONObject content) {
							onPostExecute(content);
						}
					});
		}

		protected void onPostExecute(FastJSONObject result) {
			// Dismissed first so that every outcome below, including the early returns, leaves no
			// progress dialog on screen.
			cancelProgressDlg();

			// A non-null reply with no system error code counts as success; the whole reply is
			// passed on as JSON text for the code-entry screen.
			if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
				// 成功发送验证码，跳转到输入验证码页面
				Intent it = new Intent(Register.this,RegisterValidateCodeActivity.class);
				it.putExtra("mobile_number",mobile_number);
				it.putExtra("countryCode", code.getText());
				it.putExtra("request_result", result.toJSONString());
				startActivity(it);
			} else {
				if(result != null){
					try {
						// Any exception while reading the reply is caught below and falls through
						// to the generic error dialog.
						int errorCode = result.getIntValue("error_code");
						// number already registered
						if (errorCode == 10026) {
							Intent it = new Intent(Register.this,RegByMobileSetPwd.class);
							it.putExtra("mobile_number", mobile_number);
							startActivity(it);
							// finish removes this screen, so going back from the set-password
							// screen does not return here.
							finish();
							return;
						}
						// A true return means a dialog for this error code was already shown, so
						// the generic one is skipped.
						if (showInvalidNumberDialog(errorCode)) {
							return;
						}
					} catch (Throwable e) {
						LogUtility.error(e);
					}
				}

				// Reached for a null reply, an error not handled above, or a caught exception;
				// getSystemErrorMsg receives result even when it is null.
				DigiDialogFragment
						.createBuilder(getBaseContext(),
								getSupportFragmentManager())
						.setTitle(R.string.login_err_title)
						.setMessage(
								ERROR_CODE.getSystemErrorMsg(
										getBaseContext(), result)).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a result without extras such as a cancelled pick, goes to the
		// base class instead.
		if (requestCode == 100 && data != null && data.getExtras() != null) {
			code.setText(data.getExtras().getString("country_code"));
			country.setText(data.getExtras().getString("country_name"));
		} else {
			super.onActivityResult(requestCode,resultCode, data); 
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back always finishes this activity and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void showProgressDlg() {
		// The dialog is cancelable, but cancelling only clears the field; the pending request is
		// not stopped and its reply still runs onPostExecute.
		progrressDlg = DialogBuilder.showProgress(this,
				getString(R.string.app_tip), getString(R.string.app_waiting),
				true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelProgressDlg();
					}
				});

	}

	private void cancelProgressDlg() {
		if (progrressDlg != null) {
			try {
				progrressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared after dismissal so a second call, e.g. from onPostExecute after the user
			// cancelled, does nothing.
			progrressDlg = null;
		}
	}
}
