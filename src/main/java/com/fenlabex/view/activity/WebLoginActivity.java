/*
 * Confirms a web-session login by QR code in two server calls for a logged-in user. A uuid comes
 * from the launching intent, as an "UUID" extra or a "QRCode_result" string, or from an in-app
 * scan. asyncConfirmLogin sends a first confirmation for it, and when that succeeds the confirm
 * and cancel buttons are shown. The confirm button sends a second confirmation with the stored
 * g_uuid. On success the user goes back to LaunchActivity or the activity finishes, depending on
 * SOURCE.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.google.zxing.client.android.CaptureActivity;

public class WebLoginActivity extends DigiBaseActivity {

    private TextView about_version_name_txt;
    private TextView scan_tips;
    private TextView webScan;
    private TextView web_login_confirm;
    private TextView web_login_cancel;
    /**
     * Type codes sent with the uuid: 0 for the scan-time check, 1 for the user's final
     * confirmation.
     */
    private final int FIRST_CONFIRM = 0;
    private final int SECOND_CONFIRM = 1;
    /**
     * Set when a non-empty uuid starts the first confirmation, and reused by the confirm button
     * for the second.
     */
    private String g_uuid = "";
    /**
     * Null whenever no progress dialog is showing; the show and remove helpers keep at most one at
     * a time.
     */
    private Dialog progressDlg = null;
    public static final int REQUEST_QRCODE = 20001;
    /**
     * 1 when the uuid came from the launching intent, 0 after an in-app scan; on final success, 1
     * restarts LaunchActivity and 0 just finishes.
     */
    private int SOURCE = 0;
    @Override
    protected int getContentViewLayout() {
        return R.layout.web_login;
    }

    /**
     * Dismiss can throw IllegalArgumentException when the dialog's window is gone; the reference
     * is cleared either way so a new dialog can be created.
     */
    private void removeProgressDlg() {
        if (progressDlg != null) {
            try {
                progressDlg.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDlg = null;
        }
    }

    private void showProcessDlg() {
        if (progressDlg == null) {
            // Cancelable, and cancelling clears the reference, but the network request keeps
            // running.
            progressDlg = DialogBuilder.showProgress(this,
                    getString(R.string.app_tip), getString(R.string.app_waiting),
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeProgressDlg();
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        about_version_name_txt = (TextView) findViewById(R.id.about_version_name_txt);
        scan_tips = (TextView) findViewById(R.id.scan_tips);
        webScan = (TextView) findViewById(R.id.web_scan_text);
        webScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Opens the scanner; its result returns through onActivityResult.
               Intent intent =new Intent(WebLoginActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_QRCODE);
            }
        });

        web_login_confirm = (TextView) findViewById(R.id.web_login_confirm);
        web_login_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asyncConfirmLogin(g_uuid, SECOND_CONFIRM);
            }
        });

        web_login_cancel = (TextView) findViewById(R.id.web_login_cancel);
        web_login_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a valid login the welcome screen is started and no intent uuid is processed, but
        // this activity is not finished.
        if(!LoginInfo.getSingleton().isValid()) {
            startWelcome();
        } else {
            Intent intent = getIntent();
            // Both extras are checked independently, so an intent carrying both starts two first
            // confirmations, with g_uuid ending as the QR code's uuid if that parses.
            if (intent != null && intent.hasExtra("UUID")) {
                SOURCE = 1;
                String uuid = intent.getStringExtra("UUID");
                if(!Utils.isEmpty(uuid)) {
                    g_uuid = uuid;
                    asyncConfirmLogin(uuid, FIRST_CONFIRM);
                }
            }

            if (intent != null && intent.hasExtra("QRCode_result")) {
                SOURCE = 1;
                String QRCode = intent.getStringExtra("QRCode_result");
                initIntent(QRCode);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The check is on the returned resultCode, not requestCode, and it also needs a data
        // intent.
        if (resultCode == REQUEST_QRCODE && intent != null) {
            SOURCE = 0;
            String ORCode_result = intent.getStringExtra("QRCode_result");
            initIntent(ORCode_result);
        }

    }

    private void asyncConfirmLogin(String uuid, final int type){
        // The dialog is shown before the request and removed first thing in onFinish, whatever the
        // response.
        showProcessDlg();
        NetworkEngine.getSingleton().sendQRCodeResult(uuid, type, new DigiJsonHttpResponseHandler(){
            @Override
            public void onFinish(FastJSONObject response){
                removeProgressDlg();
                try{
                    // A null response or a system error code shows an alert, while a missing or
                    // false "status" does nothing after the dialog closes.
                    if(response != null && !ERROR_CODE.hasSystemErrorCode(response)) {
                        if (response.has("status")) {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                // A successful first step hides the scan entry and version text
                                // and shows the confirm/cancel pair.
                                if(type == FIRST_CONFIRM){
                                    webScan.setVisibility(View.GONE);
                                    about_version_name_txt.setVisibility(View.GONE);
                                    scan_tips.setText(R.string.scan_confirm_tip);
                                    web_login_confirm.setVisibility(View.VISIBLE);
                                    web_login_cancel.setVisibility(View.VISIBLE);
                                }else {
                                    WebLog.getSingleton().webLoginSuccess();
                                    DialogBuilder.showToastCenter(R.string.successful);
                                    if(SOURCE == 1){
                                        Intent intent = new Intent(WebLoginActivity.this,LaunchActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        finish();
                                    }
                                }
                            }
                        }
                    }else {
                        DialogBuilder.alert(WebLoginActivity.this, ERROR_CODE.getSystemErrorMsg(getApp(),response), getString(R.string.app_tip));
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects "key=value" with a key containing "uuid": "uuid=abc" gives abc; "uuid=a=b" splits
     * into three parts and is ignored, as is an empty value.
     */
    private void initIntent(String result) {

        String[] split_arr = result.split("=");
        if (split_arr.length == 2 && split_arr[0].contains("uuid")) {
            String uuid =split_arr[1];
            if (!Utils.isEmpty(uuid)){
                g_uuid =uuid;
                asyncConfirmLogin(uuid,FIRST_CONFIRM);
            }
        }
    }

    /**
     * Logs the first-open event once, then clears the first-download flag so later calls skip it.
     */
    public void startWelcome(){
        if(this.getApp().isFirstDownLoad()){
            WebLog.getSingleton().firstOpen();
            getApp().setIsFirstDownLoad(false);
        }

        if(LogUtility.isEnable()){
            LogUtility.trace();
        }
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
