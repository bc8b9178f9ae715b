/*
 * Login screen that routes the login button and the password keyboard's Go action to one login
 * routine, and shows a clear icon in each field while it has focus and holds text. The account
 * name is restored from activity-private preferences in onCreate and written back on each onPause,
 * so it survives leaving the screen. Login first validates the password, then classifies the
 * account as email or user number, and hands only those two kinds to the inherited four-argument
 * doLogin. The forget-password button offers two recovery options, with this activity passed as
 * the menu callback that implements onMenuSelected.
 */
package com.fenlabex.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.LoginBaseActivity;

public class DigiLoginActivity extends LoginBaseActivity implements IMenuDialogSelectedCallBack{
	
	private EditText	txtAccount;
	private EditText 	txtPassword;
	private Button 		loginBtn;
	private Button loginForgetBtn;
	/**
	 * Clear icons for the account and password fields, shown or hidden by the focus listener and
	 * the text watcher.
	 */
	ImageView imgAccountX = null;
	ImageView imgPasswordX = null;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.login;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The listener fields registered below are already set here, because field initializers
		// run when the activity is constructed, before onCreate.
		super.onCreate(savedInstanceState);
		txtAccount = (EditText) findViewById(R.id.login_account_auto);
		txtPassword = (EditText) findViewById(R.id.login_password_et);
		loginBtn = (Button) findViewById(R.id.login_btn);
		loginForgetBtn = (Button) findViewById(R.id.login_foget_btn);
		imgAccountX = (ImageView) findViewById(R.id.clear_txt_account);
		imgPasswordX = (ImageView) findViewById(R.id.clear_txt_password);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DigiLoginActivity.this.doLogin();
			}
		});
	       
        // 监听按钮事件
        txtAccount.setOnFocusChangeListener(focusChangeListener);
        txtAccount.addTextChangedListener(textWatcher);
        txtPassword.setOnFocusChangeListener(focusChangeListener);
        txtPassword.addTextChangedListener(textWatcher);
        
        imgAccountX.setOnClickListener(textClickListener);
        imgPasswordX.setOnClickListener(textClickListener);
        
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action triggers login and consumes the event; other actions return
				// false so default handling continues.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					DigiLoginActivity.this.doLogin();
					return true;
				}
				
				return false;
			}
		});
		
		loginForgetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order of this array fixes the indexes onMenuSelected handles: 0 for mobile
				// number, 1 for email.
				String[] recoverWay = new String[]{
						getString(R.string.recover_via_mobile_number),
						getString(R.string.recover_via_email),
						};
				DialogBuilder.show(DigiLoginActivity.this, null, recoverWay, null, DigiLoginActivity.this);
			}
		});
		
		// Keeps the soft keyboard shown on entry; loadData then fills the account field from saved
		// preferences.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		loadData();
	}

    /**
     * Shared by both fields, so any view other than the account field is treated as the password
     * field. Gaining focus shows the clear icon only when the field already has text; losing focus
     * always hides it.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ImageView 	curImgV;
			if (v == txtAccount ) {
				curImgV = imgAccountX;
			} else {
				curImgV = imgPasswordX;
			}				
			
			String curValue;
			if (hasFocus) {
				curValue = ((EditText) v).getText().toString();
				if(!curValue.equals("")){
					curImgV.setVisibility(View.VISIBLE);
				}
			}
			else{
				curImgV.setVisibility(View.GONE);
			}
		}
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        	// The watcher is shared by both fields, so the changed field is taken from the current
        	// focus; with no focused view nothing changes. An empty field hides its icon and any
        	// text shows it.
        	View v = getCurrentFocus();
        	if (v == null )
        		return;
        	ImageView 	curImgV;
			if (v == txtAccount ) {
				curImgV = imgAccountX;
			} else  {
				curImgV = imgPasswordX;
			}				
			if (((EditText) v).getText() != null && ((EditText) v).getText().toString().equals("")){
				curImgV.setVisibility(View.GONE);
			} else{
				curImgV.setVisibility(View.VISIBLE);				
			}
        }
    };	    
    /**
     * Setting null empties the field; if that field has focus, the text watcher then hides its
     * icon.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == imgAccountX){
				txtAccount.setText(null);
			} else if (v == imgPasswordX){
				txtPassword.setText(null);
			}
		}
	};
	    
	    
	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.login_login);
	}
	
	@Override
	public void onDestroy() {
	    if (LogUtility.isEnable())
	    	LogUtility.trace();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on each pause stores whatever account text is present, including an empty one,
		// which overwrites an earlier saved name.
		saveData();
	}
	
	private void loadData() {
		if(txtAccount != null) {
			// getPreferences is private to this activity; the user_name key defaults to an empty
			// string on first run.
			String userName = this.getPreferences(Context.MODE_PRIVATE).getString("user_name", "");
			txtAccount.setText(userName);
		}
	}
	
	private void saveData() {
		if(txtAccount != null) {
			String userName = txtAccount.getText().toString();
			
		    SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putString("user_name", userName);
		    // commit writes synchronously, and its boolean result is ignored.
		    editor.commit();
		}
	}
	
	private void doLogin() {
	    if (LogUtility.isEnable())
	    	LogUtility.trace();
		String account = txtAccount.getText().toString(); 
		String pass = txtPassword.getText().toString();
		LoginInfo.AccountType type = checkAccountAndPassword(account, pass);
		// Unknow means validation has already shown an alert, so login is skipped; the keyboard is
		// hidden either way.
		if(type == LoginInfo.AccountType.DigiID || type == LoginInfo.AccountType.Email) {
			doLogin(account,pass,"",type);
		}
		getApp().hideSoftKeyBoard(this);
	}

	/**
	 * The password is checked first; an invalid one alerts and returns Unknow without looking at
	 * the account. Email takes priority, so an account accepted by isValidEmail is never tested as
	 * a user number. Example: a valid password with an account failing both checks shows the alert
	 * with the tip title and returns Unknow.
	 */
	private LoginInfo.AccountType checkAccountAndPassword(String account, String pass) {
		LoginInfo.AccountType lAccountType = LoginInfo.AccountType.Unknow;
		if(!Utils.isValidPassword(pass)) {
			DialogBuilder.alert(this, R.string.ERROR_CODE_10025);
			return lAccountType;
		}
		lAccountType = Utils.isValidEmail(account)?LoginInfo.AccountType.Email:LoginInfo.AccountType.Unknow;
		if(lAccountType == LoginInfo.AccountType.Unknow && Utils.isValidDigiUserNumber(account)) {
			lAccountType =LoginInfo.AccountType.DigiID;
		}
		if(lAccountType == LoginInfo.AccountType.Unknow) {
			DialogBuilder.alert(this, R.string.ERROR_CODE_10025,R.string.app_tip);
		}
		return lAccountType;
	}

	@Override
	public void onMenuSelected(int index) {
		// Any index other than 0 or 1 does nothing.
		switch (index) {
		case 0:
			Intent it =new Intent(DigiLoginActivity.this, ResetPasswordInputMobile.class);
			startActivity(it);
			break;
		case 1:
			it =new Intent(DigiLoginActivity.this, ResetPasswordInputEmail.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPasswordError() {
		// Only the password is cleared; the account text and saved name stay as they are.
		txtPassword.setText("");
	}
}
