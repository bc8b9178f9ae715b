/*
 * Entry screen for a user who is not logged in, with a sign-up button and a login button. In
 * onCreate the bottom panel slides up from the bottom, and click listeners go on both buttons.
 * Sign-up logs a click event and opens registration. Login shows a three-item list of mobile,
 * email/ID or Facebook login, and each choice opens its own screen or flow. The back key sends the
 * task to the background.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.service.WebLog;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DigiLoginActivity;
import com.fenlabex.view.LoginByMobile;
import com.fenlabex.view.R;
import com.fenlabex.view.login.Register;

import java.util.Locale;

public class WelcomeActivity extends LoginBaseActivity{

    private LinearLayout mMobileSignUpButton;
    private View mLoginButton;

    private View login_bottom;

    @Override
    protected int getContentViewLayout(){
        return R.layout.welcome;
    }

    public String ceshi,ceshi1;
    public Locale local,local1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Tracing runs before super.onCreate, so it happens even before the layout is set.
        if(LogUtility.isEnable()){
            LogUtility.trace();
        }

        super.onCreate(savedInstanceState);
        enableFinishLeftAnim(false);
        // The animation is started on every onCreate, including recreation after a configuration
        // change.
        Animation translate = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);

        login_bottom = findViewById(R.id.login_bottom);
        login_bottom.startAnimation(translate);


        mMobileSignUpButton = (LinearLayout)findViewById(R.id.mobile_sign_up_button);
        mMobileSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRegister();
            }
        });

        ceshi = getString(R.string.login_by_mobile_phone);
        local = getResources().getConfiguration().locale;

        mLoginButton = findViewById(R.id.mobile_sign_in_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuLogin();
            }
        });
    }

    @Override
    public void applySelfActionBar() {
        // Hides the action bar completely instead of styling it.
        getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        if(LogUtility.isEnable())
        {
            LogUtility.trace();
        }

        super.onDestroy();
    }

    private void gotoRegister()
    {
        // The click is logged before the registration screen opens.
        WebLog.getSingleton().unLoginRegClick();
        Intent intent = new Intent(this, Register.class);
        startActivity(intent);
    }

    public void showMenuLogin(){
        // The item order in this array must match the switch cases below: index 0 mobile, 1 email
        // or ID, 2 Facebook.
        ListDialogFragment.show(getSupportFragmentManager(), SysConfigManager.getString(R.string.login_login), new String[]{SysConfigManager.getString(R.string.login_by_mobile_phone), SysConfigManager.getString(R.string.login_by_email_or_id), SysConfigManager.getString(R.string.login_with_facebook)}, new ListDialogListener() {
            @Override
            public void onListItemSelected(String value, int number) {
                switch (number) {
                    case 0:
                        //mobile login.
                        startActivity(new Intent(WelcomeActivity.this, LoginByMobile.class));
                        break;
                    case 1:
                        //email login.
                        startActivity(new Intent(WelcomeActivity.this, DigiLoginActivity.class));
                        break;
                    case 2:
                        //FaceBook Login
                        doFacebookLogin();
                        break;
                    // Covers any index outside the three items by doing nothing.
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves the whole task to the background instead of finishing this screen,
                // and the event still goes on to super afterwards.
                moveTaskToBack(true);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
