/*
 * Password step of signing in with a mobile number: the number comes from the launching intent,
 * and the user types a password that the Go key or the login button submits through the inherited
 * phone-number login. A forgot-password button offers recovery by mobile or by email. The back key
 * returns to the Register screen instead of the usual back behaviour.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.view.activity.LoginBaseActivity;
import com.fenlabex.view.login.Register;

public class RegByMobileSetPwd extends LoginBaseActivity {

    private EditText txtPassword;

    private Button loginBtn;

    private Button loginForgetBtn;

    private String mobile_number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Extras must be present; if getExtras() returns null this line throws, and a missing key
        // leaves the number null.
        mobile_number = bundle.getString("mobile_number");
        txtPassword = (EditText) findViewById(R.id.regbymobilereg_pass_et);
        loginBtn = (Button) findViewById(R.id.login_btn);
        loginForgetBtn = (Button) findViewById(R.id.login_foget_btn);
        loginForgetBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View arg0) {
              // Menu index 0 opens mobile recovery and index 1 opens email recovery, matching the
              // order of these items.
              String[] items = { getString(R.string.recover_via_mobile_number), getString(R.string.recover_via_email) };
              DialogBuilder.show(RegByMobileSetPwd.this, null, items, null, new IMenuDialogSelectedCallBack() {
                 @Override
                 public void onMenuSelected(int sn) {
                    switch (sn) {
                       case 0:
                          Intent it0 = new Intent(RegByMobileSetPwd.this, ResetPasswordInputMobile.class);
                          startActivity(it0);
                          break;
                       case 1:
                          Intent it1 = new Intent(RegByMobileSetPwd.this, ResetPasswordInputEmail.class);
                          startActivity(it1);
                          break;
                    }
                 }
              });
           }
        });
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

              boolean handled = false;
              // Only the Go action is consumed; any other editor action returns false and falls to
              // default handling.
              if (actionId == EditorInfo.IME_ACTION_GO) {
                 doLogin();
                 handled = true;
              }
              return handled;
           }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View arg0) {
              doLogin();
           }
        });
    }

    @Override
    public void applySelfActionBar() {
       super.applySelfActionBar();
       ActionBar actionbar = getSupportActionBar();
       actionbar.setTitle(R.string.enter_password);
    }

    private void doLogin() {
        String pass = txtPassword.getText().toString();
        // Rejects passwords shorter than four characters, e.g. "abc" gets the error dialog while
        // "abcd" is submitted; no other check happens here.
        if (pass.length() > 3) {
            doLogin(mobile_number, pass, LoginInfo.AccountType.PhoneNumber);
        } else {
            DialogBuilder.alert(this, R.string.ERROR_CODE_10025, R.string.app_tip);
        }
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.regbymobilesetpwd_reg;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean returnValue = true;
        // Back is consumed and returns true: it restarts Register with CLEAR_TOP, passes
        // ANIM_ACTION_KEY 1 and finishes this screen. Every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent it = new Intent(RegByMobileSetPwd.this, Register.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.putExtra("ANIM_ACTION_KEY", 1);
            startActivity(it);
            finish();
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }
}
