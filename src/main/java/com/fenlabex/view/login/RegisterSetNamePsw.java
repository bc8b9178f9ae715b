/*
 * Second sign-up step: takes a screen name, a password and a choice between two options stored as
 * gender, then registers through the base class's doRegister. It uses the verifier, mobile number
 * and country code carried in the launching intent. Both text fields share one focus listener and
 * one text watcher, which show a field's clear icon only while that field has focus and holds
 * text. A shared click listener empties the matching field. The OK button validates the inputs in
 * a fixed order and, on success, stores gender in MyUserInfo before registering.
 */
package com.fenlabex.view.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LoginBaseActivity;

/**
 * 注册设置名字和密码
 */
public class RegisterSetNamePsw extends LoginBaseActivity {

	private EditText reg_input_screenname;
	private EditText reg_input_psw;
	private Button reg_reg_ok;

	private LinearLayout view_1;
	private LinearLayout view_2;
	private CheckBox cb_1;
	private CheckBox cb_2;
	/**
	 * 0 means no choice yet and fails validation; the two option rows set it to 2 or 1.
	 */
	private int gender = 0;

	boolean setAvatarFirst = false;
	ImageView imgNameClear = null;
	ImageView imgPasswordClear = null;

	private String inputName;
	private String inputPassword;
	private String verifier;
	private String mobile_number;
	private String countryCode;
	
	/**
	 * Any view other than the name field maps to the password field's clear icon; the listener is
	 * attached to exactly those two fields.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ImageView curImgV;
			if (v.getId() == R.id.reg_input_screenname) {
				curImgV = imgNameClear;
			} else {
				curImgV = imgPasswordClear;
			}

			// Gaining focus shows the icon only for non-empty text; losing focus always hides it.
			if (hasFocus) {
				String input = ((EditText) v).getText().toString();
				if (!input.equals("")) {
					curImgV.setVisibility(View.VISIBLE);
				}
			} else {
				curImgV.setVisibility(View.GONE);
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			// The watcher is shared and not told which field changed, so it acts on the focused
			// view; with nothing focused, no icon is updated.
			View v = getCurrentFocus();
			if (v != null) {
				ImageView curImgV;
				if (v.getId() == R.id.reg_input_screenname) {
					curImgV = imgNameClear;
				} else {
					curImgV = imgPasswordClear;
				}

				// Empty text hides the icon, e.g. deleting the last character of the name field
				// hides imgNameClear.
				if (((EditText) v).getText() != null
						&& ((EditText) v).getText().toString().equals("")) {
					curImgV.setVisibility(View.GONE);
				} else {
					curImgV.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	private View.OnClickListener textClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.clear_txt_account) {
				reg_input_screenname.setText(null);
			} else if (v.getId() == R.id.clear_txt_password) {
				reg_input_psw.setText(null);
			}
		}
	};

	@Override
	protected int getContentViewLayout() {
		return R.layout.regbymobile_set_pwdname;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without extras these three stay null and are passed to doRegister as null.
		if(getIntent()!= null && getIntent().getExtras() != null){
			verifier = getIntent().getExtras().getString("verifier");
			mobile_number = getIntent().getExtras().getString("mobile_number");
			countryCode = getIntent().getExtras().getString("countryCode");
		}

		setTitle(R.string.reg_set_name_title);
		reg_input_screenname = (EditText) findViewById(R.id.reg_input_screenname);
		reg_input_screenname.setOnFocusChangeListener(focusChangeListener);
		reg_input_screenname.addTextChangedListener(textWatcher);
		imgNameClear = (ImageView) findViewById(R.id.clear_txt_account);
		imgNameClear.setOnClickListener(textClickListener);

		reg_input_psw = (EditText) findViewById(R.id.reg_input_psw);
		// Masks the typed password.
		reg_input_psw.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		reg_input_psw.setOnFocusChangeListener(focusChangeListener);
		reg_input_psw.addTextChangedListener(textWatcher);
		imgPasswordClear = (ImageView) findViewById(R.id.clear_txt_password);
		imgPasswordClear.setOnClickListener(textClickListener);

		reg_reg_ok = (Button) findViewById(R.id.reg_reg_ok);
		reg_reg_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkInputNameAndPassword()) {
					doRegister();
				}
			}
		});

		cb_1 = (CheckBox) findViewById(R.id.reg_ck_male);
		cb_2 = (CheckBox) findViewById(R.id.reg_ck_female);

		view_1 = (LinearLayout) findViewById(R.id.reg_view_1);
		view_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_1.setChecked(true);
				cb_2.setChecked(false);
				// The choice is saved to the app at once, before any validation, and is also kept
				// in gender for the check.
				getApp().saveGender("2");
				gender = 2;
			}
		});
		view_2 = (LinearLayout) findViewById(R.id.reg_view_2);
		view_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_1.setChecked(false);
				cb_2.setChecked(true);
				getApp().saveGender("1");
				gender = 1;
			}
		});
		
	}

	/**
	 * Checks run in order and only the first failure shows an alert: empty name, all-digit name,
	 * empty password, password rejected by isValidPassword, then no gender choice. The typed text
	 * is also cached in inputName and inputPassword.
	 */
	private boolean checkInputNameAndPassword() {
		boolean verifyResult = false;
		inputName = reg_input_screenname.getText().toString();
		inputPassword = reg_input_psw.getText().toString();
		if (Utils.isEmpty(inputName)) {
			DialogBuilder.alert(this, R.string.pleaseenteryounick);
		} else if (Utils.isDigit(inputName)) {
			DialogBuilder.alert(this, R.string.name_can_not_be_all_numbers,
					R.string.invalid_name);
		} else if (Utils.isEmpty(inputPassword)) {
			DialogBuilder.alert(this, R.string.pleasesetyoupassword);
		} else if (!Utils.isValidPassword(inputPassword)) {
			DialogBuilder.alert(this, R.string.verify_password_tip,
					R.string.incorrect_password);
		} else if (gender == 0) {
			DialogBuilder.alert(this, R.string.select_your_gender,
					R.string.dialog_note);
		} else {
			verifyResult = true;
		}

		return verifyResult;
	}

	
	private void doRegister() {
		// Repeats the validation, so a call from anywhere other than the OK button still goes
		// through it.
		if (!checkInputNameAndPassword())
			return;
		
		MyUserInfo.getSingleton().setGender(gender);

		// Argument order for the base-class call is number, password, verifier, screen name,
		// country code; the text is read fresh from the fields.
		doRegister(mobile_number, reg_input_psw.getText().toString(), verifier,reg_input_screenname.getText().toString(),countryCode);
	}


}
