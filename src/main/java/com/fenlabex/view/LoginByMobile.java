/*
 * Phone-number login screen. The user picks a country code, enters a number and a password, and
 * the code joined to the number is handed to LoginBaseActivity's login flow. Tapping the code
 * label opens a picker as request 100, and its result replaces the label text. A wrong password
 * clears only the password field. The forgot button shows a two-item menu whose choice arrives in
 * onMenuSelected and opens a reset screen.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.ui.CountryCodeSelectUI;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.LoginBaseActivity;

public class LoginByMobile extends LoginBaseActivity implements IMenuDialogSelectedCallBack {

	private TextView code;
	private EditText txtPassword;
	private EditText txtMobile;
	private Button loginBtn;
	private Button loginForgetBtn;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.login_by_mobile;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		code=(TextView)findViewById(R.id.country_code);
		// Defaults the code to the device's country when one is found; a value of zero or less
		// leaves the layout's text.
		int cc = Utils.getLocalCountryCode(this);
		if (cc > 0){
			code.setText("+"+String.valueOf(cc));
		}
		
		code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectCode();
			}
		});
		
		txtMobile = (EditText)findViewById(R.id.regbymobilereg_mobile_et);
		txtPassword = (EditText)findViewById(R.id.login_password_et);
		loginBtn = (Button)findViewById(R.id.login_btn);
		loginForgetBtn = (Button)findViewById(R.id.login_foget_btn);
		
		// The keyboard's Go action submits like the login button; returning false for other
		// actions leaves them to default handling.
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret=false;
				if (actionId==EditorInfo.IME_ACTION_GO) {
					doLogin();
					ret=true;
				}
				
				return ret;
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		loginForgetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Item order fixes the menu index: 0 is recovery by mobile and 1 by email,
				// matching onMenuSelected.
				String[] items = {getString(R.string.recover_via_mobile_number),
						getString(R.string.recover_via_email)};
				DialogBuilder.show(LoginByMobile.this, null, items, null, LoginByMobile.this);
				
			}
		});
	}
	
	@Override
	public void applySelfActionBar()
	{
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.login_account_title);
	}
	

	/**
	 * The number checked is the label text plus the typed digits, e.g. "+44" and "7000" give
	 * "+447000". The country code is also passed on separately.
	 */
	private void doLogin() {
		String pass = txtPassword.getText().toString();
		String mobile_number=code.getText().toString()+txtMobile.getText().toString();
		String countryCode=code.getText().toString();
		
		if (!Utils.isValidMobileNumber(mobile_number)) {
			DialogBuilder.alert(this, R.string.please_enter_mobile_number, R.string.app_tip);
		}
		else if (!Utils.isValidPassword(pass)) {
			DialogBuilder.alert(this, R.string.ERROR_CODE_10025, R.string.app_tip);
		}
		else {
			doLogin(mobile_number, pass,countryCode, LoginInfo.AccountType.PhoneNumber);
		}
	}
	
	private void selectCode()
	{
		Intent localIntent = new Intent(this, CountryCodeSelectUI.class);
		localIntent.putExtra("country_name", "");
		localIntent.putExtra("country_code", code.getText());
		startActivityForResult(localIntent, 100);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 100) && (data != null)) {
			// Skipped when the label is not bound.
			if (code == null)
				return;
			String str = data.getExtras().getString("country_code");
			code.setText(str);	
		}
	}

	@Override
	public void onPasswordError() {
		txtPassword.setText("");
	}

	@Override
	public void onMenuSelected(int paramInt) {
		switch (paramInt) {

		case 0:
			Intent resetPwdByMobile=new Intent(this,ResetPasswordInputMobile.class);
			startActivity(resetPwdByMobile);
			break;
		case 1:
			Intent resetPwdByEmail=new Intent(this,ResetPasswordInputEmail.class);
			startActivity(resetPwdByEmail);
			break;
		}
	}
	
}
