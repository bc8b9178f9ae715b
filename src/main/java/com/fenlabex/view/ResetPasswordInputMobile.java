/*
 * Collects a country code and mobile number for one of three flows chosen by the from extra:
 * password recovery, mobile binding or sign-up. The submit button and the Next key both hand the
 * code and number to the inherited verification dialog. onNextStep, an override of the base-class
 * hook, runs doAction, which sends either a recovery task or a verify-code request. On success
 * gotoNext opens the code validation screen with the full number, code and flow, and finishes this
 * one. The country picker reports back through onActivityResult.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.NewRequestBindMobileVerifyCodeTask;
import com.fenlabex.task.NewRetrievePasswordTask;
import com.fenlabex.ui.CountryCodeSelectUI;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.activity.MobileValidationBaseAcitvity;
import com.fenlabex.view.login.RegisterValidateNumber;

public class ResetPasswordInputMobile extends MobileValidationBaseAcitvity {
    private EditText txtMobile;

    private Button loginBtn;

    private TextView code, country;

    private LinearLayout countryCodeSelect;

    /**
     * Default flow; any value other than the recovery and bindmobile names is treated as sign-up
     * for the title and as a verify-code request in doAction.
     */
    private String from = "retrieve_passwod";

    @Override
    protected int getContentViewLayout() {
        return R.layout.resetpassword_input_mobile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            from = extra.getString("from");
        }
        // getString returns null when the key is absent, so a bundle without from falls back to
        // the recovery flow.
        if (from == null) {
            from = "retrieve_passwod";
        }
        countryCodeSelect = (LinearLayout) findViewById(R.id.country_code_ll);

        code = (TextView) countryCodeSelect.findViewById(R.id.country_code);
        country = (TextView) countryCodeSelect.findViewById(R.id.country_name);
        // Prefills the code with a "+" prefix and the country name from the device locale lookup;
        // if that lookup returns null the layout's own texts stay.
        String[] codeAndName = Utils.getLocalContryCodeAndName(this);
        if (codeAndName != null) {
            code.setText("+" + codeAndName[0]);
            country.setText(codeAndName[1]);
        }

        loginBtn = (Button) findViewById(R.id.login_btn);
        // The listener reads txtMobile, which is assigned further down; that works because clicks
        // can only arrive after onCreate has finished.
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String mobile_number = txtMobile.getText().toString();
                String countryCode = code.getText().toString();
                createMobileNumberVerificationDialog(countryCode, mobile_number);
            }
        });

        if (from.equals("retrieve_passwod")) {
            actionbar.setTitle(R.string.recover_password);
        } else if (from.equals("bindmobile")) {
            actionbar.setTitle(R.string.validate_mobile_number);
            loginBtn.setText(R.string.app_nextstep);
        } else {
            actionbar.setTitle(R.string.sign_up);
        }

        countryCodeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectCode();
            }
        });
        txtMobile = (EditText) findViewById(R.id.regbymobilereg_mobile_et);
        txtMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String mobile_number = txtMobile.getText().toString();
                    String countryCode = code.getText().toString();
                    createMobileNumberVerificationDialog(countryCode, mobile_number);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onNextStep() {
        doAction();
    }

    private void doAction() {

        // Only recovery uses doRetrieve; bindmobile and sign-up both request a verify code.
        if (from.equals("retrieve_passwod")) {
            doRetrieve();
        } else {
            doRequestMobileVerifyCode();
        }
    }

    private void doRetrieve() {
        // The full number is the shown code plus the typed digits, e.g. "+1" and "5550100" give
        // "+15550100", and the whole string is validated.
        String mobile_number = code.getText().toString() + txtMobile.getText().toString();
        String countryCode = code.getText().toString();
        if (!Utils.isValidMobileNumber(mobile_number)) {
            DialogBuilder.alert(this, R.string.bind_mcontact_mobile_erro, R.string.app_tip);
        } else {
            new NewRetrievePasswordTask(ResetPasswordInputMobile.this, mobile_number, countryCode, LoginInfo.AccountType.PhoneNumber).execute(new ITaskSimpleResultListener() {
                @Override
                public void onResult(boolean bOk, FastJSONObject res) {
                    if (bOk) {
                        gotoNext();
                    } else {
                        // An error is shown only when res is non-null and carries a system error
                        // code; showInvalidNumberDialog gets the first chance, and the generic
                        // server message is the fallback. Any other failure shows nothing.
                        if (res != null && ERROR_CODE.hasSystemErrorCode(res)) {
                            int errorCode = res.optInt("error_code");
                            boolean handled = showInvalidNumberDialog(errorCode);
                            if (!handled) {
                                DialogBuilder.alert(ResetPasswordInputMobile.this, ERROR_CODE.getSystemErrorMsg(ResetPasswordInputMobile.this, res), getString(R.string.recover_password));
                            }
                        }
                    }
                }
            });
        }
    }

    private void doRequestMobileVerifyCode() {
        String mobile_number = code.getText().toString() + txtMobile.getText().toString();
        String countryCode = code.getText().toString();
        if (!Utils.isValidMobileNumber(mobile_number)) {
            DialogBuilder.alert(this, R.string.bind_mcontact_mobile_erro, R.string.app_tip);
        } else {
            new NewRequestBindMobileVerifyCodeTask(ResetPasswordInputMobile.this, mobile_number, countryCode).execute(new ITaskSimpleResultListener() {
                @Override
                public void onResult(boolean bOk, FastJSONObject res) {
                	if (bOk) {
						gotoNext();
					}else {
						// Same error handling as recovery, but the fallback alert uses the generic
						// tip title.
						if (res != null && ERROR_CODE.hasSystemErrorCode(res)) {
							int errorCode = res.optInt("error_code");
							boolean handled = showInvalidNumberDialog(errorCode);
							if (!handled) {
								DialogBuilder.alert(ResetPasswordInputMobile.this,
										ERROR_CODE.getSystemErrorMsg(ResetPasswordInputMobile.this, res),
										getString(R.string.app_tip));
							}
						}
					}
                }
            });
        }
    }

    private void gotoNext() {
        Intent it = new Intent(ResetPasswordInputMobile.this, RegisterValidateNumber.class);
        // Built the same way as in doRetrieve, so the validation screen receives the number that
        // was checked.
        String number = code.getText() + txtMobile.getText().toString();
        it.putExtra("mobile_number", number);
        it.putExtra("countryCode", code.getText().toString());
        it.putExtra("from", from);
        // NEW_TASK with CLEAR_TOP removes activities above an existing validation screen, and
        // finish() drops this screen from the stack.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    private void selectCode() {
        Intent localIntent = new Intent(this, CountryCodeSelectUI.class);
        localIntent.putExtra("country_name", this.country.getText());
        localIntent.putExtra("country_code", this.code.getText());
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(localIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker reply that carries data updates the fields; both the country_code and
        // country_name extras are read from it.
        if (requestCode == 100 && data != null) {
            if (code != null) {
                this.code.setText(data.getExtras().getString("country_code"));
            }
            if (country != null) {
                this.country.setText(data.getExtras().getString("country_name"));
            }
        }
    }
}
