/*
 * Lets a user request a password reset by email. The button validates the typed address, then runs
 * a retrieval task with the device's country code; on success this screen is replaced by the
 * result screen. An invalid address only shows an alert, and this class does nothing further when
 * the task reports failure.
 */
package com.fenlabex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.RetrievePasswordTask;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.DigiBaseActivity;

public class ResetPasswordInputEmail extends DigiBaseActivity {
    private EditText txtAccount;

    private Button loginBtn;

    @Override
    protected int getContentViewLayout() {
        return R.layout.resetpassword_input_email;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtAccount = (EditText) findViewById(R.id.login_account_auto);
        loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                retrievePassword();
            }
        });

        // The soft keyboard is shown on entry so the address can be typed at once.
        getApp().showSoftKeyBoard(this);
    }

    @Override
    public void applySelfActionBar() {
       super.applySelfActionBar();
       ActionBar actionbar = getSupportActionBar();
       actionbar.setTitle(R.string.recover_password);
    }

    private void retrievePassword() {
        String email = txtAccount.getText().toString();
        // The first entry of the local country code lookup gets a "+" prefix; a device without
        // a country sends "+" alone.
        String[] codeAndName = Utils.getLocalContryCodeAndName(getApp());
        String country_code = "+" + (codeAndName != null ? codeAndName[0] : "");
        // The task runs only for an address that passes the email check; otherwise nothing is
        // sent.
        if (Utils.isValidEmail(email)) {
            new RetrievePasswordTask(ResetPasswordInputEmail.this, email, country_code, LoginInfo.AccountType.Email).execute(new ITaskSimpleResultListener() {
                @Override
                public void onResult(boolean bOk) {
                    if (bOk) {
                        showSuccess();
                    }
                }
            });

        } else {
            DialogBuilder.alert(ResetPasswordInputEmail.this, R.string.ERROR_CODE_10065, R.string.app_tip);
        }
    }

    private void showSuccess() {
        // Finishing first keeps this screen out of the back stack; finish() does not stop the
        // startActivity call that follows.
        finish();
        Intent it = new Intent(ResetPasswordInputEmail.this, ResetPasswordResult.class);
        startActivity(it);
    }
}
