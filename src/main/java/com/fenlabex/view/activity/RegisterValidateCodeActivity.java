/*
 * Drives the registration step where the user enters a 4-digit verification code sent to their
 * phone. A hidden EditText collects the digits and mirrors them into four TextViews. A full code,
 * typed or filled from an incoming SMS broadcast, is checked locally and then sent to
 * NetworkEngine. The server reply either opens RegisterSetNamePsw or shows a dialog and may lock
 * input for a while. Three countdowns survive recreation through the saved instance state: the
 * "call me" button, the input lockout and the delayed facebook login panel.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.receiver.SmsListener;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.login.RegisterSetNamePsw;

import java.util.HashMap;

public class RegisterValidateCodeActivity extends LoginBaseActivity {

	private TextView callView;
	private View resendCodeView;
	
	/**
	 * Digits in a code; it sets the EditText length filter, the number of mirror TextViews and the
	 * length that triggers submission.
	 */
	private static final int codeNum = 4;
	private EditText verifierCodeEditText;	
	private TextView[] codeTextViews = new TextView[codeNum];
	private View codeTextLayout;
	private View progrssLayout;
	private ProgressBar progressBar;
	private View facebookLayout;
	
	String countryCode;
	String mobile_number;
	String inputCode = "";
	/**
	 * Handler for the request in flight, used as a token: each response handler acts only if it is
	 * still this field, so a newer request or onDestroy (which nulls it) makes older replies do
	 * nothing.
	 */
	DigiJsonHttpResponseHandler mWaitHttpReponseHandler;
	
	boolean ignoreOnTextChange = false;
	
	/**
	 * Seconds since the epoch, matching totalWaitCallTime, which is also in seconds.
	 */
	long beginWaitCallTime;
	long totalWaitCallTime = 60;
	private CallTimer waitCallTimer;
	
	/**
	 * Seconds, like totalWaitInputTime; a total of -1 keeps input disabled with no progress bar
	 * and no end, and 0 leaves input enabled.
	 */
	long beginWaitInputTime;
	long totalWaitInputTime;
	private DisableInputTimer waitInputTimer;
	
	//facebook 显示
	long beginWaitFacebookTime;
	/**
	 * Milliseconds, unlike the other totals: five minutes before the facebook panel appears.
	 */
	long totalWaitFacebookTime = 5 * 60 * 1000;
	
	/**
	 * Posts to the thread that created the activity; message 0 reveals the facebook panel once its
	 * delay runs out.
	 */
	private Handler showFacebookLayoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_register: facebook: handleMessage");
			}
			facebookLayout.setVisibility(View.VISIBLE);
		}
		
	};
	
	/**
	 * Fires two seconds after a call request so the "calling" dialog stays up at least that long;
	 * it closes the dialog only when no request is still pending, and otherwise leaves it to the
	 * response.
	 */
	private Handler closeCallDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mWaitHttpReponseHandler == null) {
				cancelProgressDlg();
			}
		}
		
	};
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.register_verifier_code;
	}
	
	/**
	 * Accepts exactly four ASCII digits; "12a4" or "123" fail and lead to the invalid-code alert.
	 */
	private boolean checkVerifierLocal(String verifierCode){
		return verifierCode.matches("[0-9]{4}");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the shared wait-time table once per process; later activities find it non-empty
		// and skip it.
		initsNumTimeMap();
		final Bundle bundle = getIntent().getExtras();
		// All view setup depends on extras; with none, no listeners or timers are created.
		if (bundle != null) {
			mobile_number = bundle.getString("mobile_number");
			countryCode = bundle.getString("countryCode");
			setTitle(mobile_number);
		
			resendCodeView = findViewById(R.id.resend_code);
			resendCodeView.setVisibility(View.GONE);
			resendCodeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCode(false);
				}
			});
			
			callView = (TextView) findViewById(R.id.call);
			callView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendShowFacebookDelayMsg(System.currentTimeMillis());
					requestCode(true);
				}
			});

			verifierCodeEditText = (EditText) findViewById(R.id.verifier_code);

			// Caps typing at four characters, so the watcher below never sees a longer code from
			// the keyboard.
			verifierCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeNum)});

			// Each edit re-renders the four slots, and a fourth character submits the code through
			// updateCodeTextViews.
			verifierCodeEditText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					updateCodeTextViews();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			// Returning false lets the IME still run its default Done handling after a submit.
			verifierCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String verifier = verifierCodeEditText.getText().toString();
						if (verifier.length() >= codeNum) {
							onMyNextStep();
						}
					}
					return false;
				}
			});

			codeTextViews[0] = (TextView) findViewById(R.id.code_0);
			codeTextViews[1] = (TextView) findViewById(R.id.code_1);
			codeTextViews[2] = (TextView) findViewById(R.id.code_2);
			codeTextViews[3] = (TextView) findViewById(R.id.code_3);
			codeTextLayout = findViewById(R.id.code_text_layout);
			codeTextLayout.setOnClickListener(codeTextViewClickListener);
			
			progrssLayout = findViewById(R.id.progress_layout);
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			
			facebookLayout = findViewById(R.id.facebook_layout);
			facebookLayout.setVisibility(View.GONE);
			
			View facebookLogin = findViewById(R.id.facebook_login);
			facebookLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doFacebookLogin();
				}
			});
			
			// Reply passed from the previous screen; "nums_sms" reveals the resend link.
			final String strResult = bundle.getString("request_result");
			if (strResult != null) {
				FastJSONObject outterJsonObject = JSON.parseObject(strResult);
				FastJSONObject jsonObject = outterJsonObject.optJSONObject("didi_code");
				if (jsonObject != null) {
					if (jsonObject.has("nums_sms")) {
						resendCodeView.setVisibility(View.VISIBLE);
					}
					// Shows the reply's dialog only on a fresh start, so recreating the activity
					// does not show it twice.
					if (savedInstanceState == null) {
						processResult(jsonObject);
					}
				}
			}
			
			// Zero means "start now" for the timers and "not started" for the facebook delay.
			long tempBeginWaitCallTime = 0;
			long tempBeginWaitInputTime = 0;
			long tempTotalWaitInputTime = 0;
			long tempBeginWaitFacebooktime = 0;
			
			if (savedInstanceState != null) {
				tempBeginWaitCallTime = savedInstanceState.getLong("begin_wait_call_time");
				tempBeginWaitInputTime = savedInstanceState.getLong("begin_wait_input_time");
				tempTotalWaitInputTime = savedInstanceState.getLong("total_wait_input_time");
				tempBeginWaitFacebooktime = savedInstanceState.getLong("begin_wait_facebook_time");
			}
			
			// Restored begin times let countdowns continue where they stopped; on a fresh start
			// the call button is locked for the full 60 seconds from now.
			createWaitCallTimer(tempBeginWaitCallTime);
			createWaitInputTimer(tempBeginWaitInputTime, tempTotalWaitInputTime);
			sendShowFacebookDelayMsg(tempBeginWaitFacebooktime);
			
			// Paints the current state at once instead of waiting a second for the first timer
			// tick.
			updateCallTimeUI();
			updateInputUI();
			updateKeyboard();
			updateCodeTextViews();
		}
	}
	
	/**
	 * Schedules the facebook panel five minutes after begingTime, which is in milliseconds.
	 */
	private void sendShowFacebookDelayMsg(long begingTime) {
		// Skips a zero time and keeps only the first start, so repeated "call me" taps do not push
		// the panel further out.
		if(!(begingTime == 0 || beginWaitFacebookTime != 0)) {
			beginWaitFacebookTime = begingTime;
			
			long curTime = System.currentTimeMillis();
			long subTime = curTime - beginWaitFacebookTime;
			// Clicked 120000 ms ago gives 300000 - 120000 = 180000 ms; a start older than five
			// minutes gives a negative value, clamped to 0 so the panel shows immediately.
			long delayTime = totalWaitFacebookTime - subTime;
			delayTime = delayTime < 0 ? 0 : delayTime;
			
			// Avoids queuing a second reveal when one is already pending.
			if (!showFacebookLayoutHandler.hasMessages(0)) {
				if (LogUtility.isEnable()) {
					LogUtility.trace("test_register: facebook: delayTime: " + delayTime);
				}
				showFacebookLayoutHandler.sendEmptyMessageDelayed(0, delayTime);
			}			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops timers and drops pending handler messages so nothing touches views after
		// destruction; nulling the request token makes late network replies return without effect.
		stopCallTimer();
		stopWaitInputTimer();
		cancelProgressDlg();
		mWaitHttpReponseHandler = null;
		
		if (LogUtility.isEnable()) { 
			LogUtility.trace("test_register: facebook: removeMessages");
		}
		showFacebookLayoutHandler.removeMessages(0);
		closeCallDialogHandler.removeMessages(0);
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Waits for the SMS code only while in the foreground; the receiver below fills the field
		// when a code arrives.
		SmsListener.setWaitingForSms(true);
		addForegroundReceiver(smsReceiver);
	}
	
	@Override
	protected void onPause() {
		
		// Also clears any code SmsListener captured, so a stale code is not applied on the next
		// resume.
		SmsListener.setWaitingForSms(false);
		SmsListener.resetVerifierCode();

		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Call and input times are in seconds, the facebook time in milliseconds; onCreate feeds
		// them back into the timer setup.
		outState.putLong("begin_wait_call_time", beginWaitCallTime);
		outState.putLong("begin_wait_input_time", beginWaitInputTime);
		outState.putLong("total_wait_input_time", totalWaitInputTime);
		outState.putLong("begin_wait_facebook_time", beginWaitFacebookTime);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	//倒计时类
	private class DisableInputTimer extends SimpleTimer{
		
		public DisableInputTimer() {
			super();
		}
		
		/**
		 * Refreshes the lockout progress and re-enables input once the wait is over.
		 */
		@Override
		public void onTimer() {
			updateInputUI();
		}
		
	}

	//电话倒计时类
	private class CallTimer extends SimpleTimer{
		
		public CallTimer() {
			super();
		}
		
		/**
		 * Refreshes the countdown text until the 60 seconds pass, then stops the timer.
		 */
		@Override
		public void onTimer() {
			updateCallTimeUI();
		}
	}	
	
	/**
	 * Decides from elapsed whole seconds whether the code slots accept taps, greying them and
	 * showing progress while locked.
	 */
	private void updateInputUI() {
		long curTime = System.currentTimeMillis() / 1000;
		long subTime = curTime - beginWaitInputTime;
		// Unlocked when the wait has passed and is not the -1 "indefinite" marker; with begin and
		// total both 0, elapsed is the current epoch seconds, so input is open.
		if(subTime >= totalWaitInputTime && totalWaitInputTime >= 0)
		{
			codeTextLayout.setEnabled(true);
			int color = getResources().getColor(R.color.color_txt_black);
			for(int i = 0 ; i < codeNum; ++i){
				codeTextViews[i].setTextColor(color);
			}
			updateKeyboard();
			stopWaitInputTimer();
			progressBar.setProgress(0);
			progrssLayout.setVisibility(View.GONE);
		}
		else{
			codeTextLayout.setEnabled(false);	
			int color = getResources().getColor(R.color.color_txt_dark_gray);
			for(int i = 0 ; i < codeNum; ++i){
				codeTextViews[i].setTextColor(color);
			}			
			// Example: a 60-second wait with 15 seconds gone sets progress to 25; a zero total
			// avoids dividing by zero and stays at 0.
			if (totalWaitInputTime >= 0) {
				double percent = 0;
				if (totalWaitInputTime != 0) {
					percent = (double)subTime/(double)totalWaitInputTime * 100.0;
				}
				progressBar.setProgress((int)percent);
				progrssLayout.setVisibility(View.VISIBLE);
			} else {
				progrssLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ties the soft keyboard to the enabled state that updateInputUI set on the code layout,
	 * hiding it and dropping focus while input is locked.
	 */
	private void updateKeyboard(){
		// 只有在允许输入时才显示键盘
		if(codeTextLayout.isEnabled()){
			verifierCodeEditText.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(verifierCodeEditText, 0);
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(verifierCodeEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			verifierCodeEditText.clearFocus();
		}		
	}
	
	/**
	 * Copies each typed character into its slot; unfilled slots show an em dash.
	 */
	private void updateCodeTextViews() {
		String verifier = verifierCodeEditText.getText().toString();
		for(int i = 0 ; i < codeNum; ++i){
			if(i<verifier.length()){
				codeTextViews[i].setText(""+verifier.charAt(i));
			}else{
				codeTextViews[i].setText("\u2014");
			}
		}
		// A full code submits immediately, so pasted or SMS-filled codes need no extra tap.
		if (verifier.length() >= codeNum) {
			onMyNextStep();
		}
	}
	
	/**
	 * Enables "call me" after totalWaitCallTime seconds; until then shows the remaining time.
	 */
	private void updateCallTimeUI() {
		long curTime = System.currentTimeMillis() / 1000;
		long subTime = curTime - beginWaitCallTime;
		if(subTime >= totalWaitCallTime)
		{
			callView.setEnabled(true);
			callView.setText(R.string.Call_Me);
			stopCallTimer();
            // color btn's text.
            int color = getResources().getColor(R.color.color_txt_link);  
            callView.setTextColor(color);           
		}
		else{
			// Example: 15 seconds elapsed leaves 45, shown as " 00:45"; 60 seconds remaining would
			// be " 01:00".
			long showTime = totalWaitCallTime - subTime;
			callView.setEnabled(false);	
			String callMeIn = getString(R.string.Call_Me_in);
			long minute = showTime / 60;
			long second = showTime % 60;
			String timeSec = String.format(" %02d:%02d", minute, second);
			callMeIn += timeSec;
			callView.setText(callMeIn);
			int color = getResources().getColor(R.color.color_txt_dark_gray);  
            callView.setTextColor(color);  
		}
	}	
	
	/**
	 * Creates the call countdown at most once; beginTime 0 means start counting now.
	 */
	private void createWaitCallTimer(long beginTime) {
		if(waitCallTimer == null){
			long curTime = System.currentTimeMillis() / 1000;
			beginTime = beginTime == 0 ? curTime : beginTime;
			beginWaitCallTime = beginTime;
			long subTime = curTime - beginTime;
			if(subTime >= totalWaitCallTime)
			{
			}
			// Schedules the timer even when the wait is over; its first tick then enables the
			// button and stops it.
			waitCallTimer = new CallTimer();
			waitCallTimer.schedule(1000, 1000);
		}		
	}
	
	private void stopCallTimer()
	{
		if(waitCallTimer != null){
			waitCallTimer.stop();
			waitCallTimer = null;
		}
	}
	
	/**
	 * Starts a lockout of waitTime seconds from beginTime (0 means now), only when no lockout
	 * timer exists.
	 */
	private void createWaitInputTimer(long beginTime, long waitTime) {
		
		if(waitInputTimer == null){
			long curTime = System.currentTimeMillis() / 1000;
			beginTime = beginTime == 0 ? curTime : beginTime;
			long subTime = curTime - beginTime;
			// An already expired or zero-length wait starts nothing and leaves the stored begin
			// and total unchanged.
			if(subTime < waitTime)
			{
				beginWaitInputTime = beginTime;
				totalWaitInputTime = waitTime;
				waitInputTimer = new DisableInputTimer();
				waitInputTimer.schedule(1000, 1000);		
			}
		}
	}
	
	/**
	 * Resets begin and total to 0 only when a timer was running, which returns updateInputUI to
	 * the unlocked state.
	 */
	private void stopWaitInputTimer()
	{
		if(waitInputTimer != null){
			waitInputTimer.stop();
			waitInputTimer = null;
			beginWaitInputTime = 0;
			totalWaitInputTime = 0;
		}
	}
	
	/**
	 * Invalid input never reaches the server; it only raises a local alert.
	 */
	private void onMyNextStep() {		
		String verifier = verifierCodeEditText.getText().toString();
		if(checkVerifierLocal(verifier))
		{
			doCheckCode("reg");
		}
		else
		{
        	DialogBuilder.alert(this, R.string.ERROR_CODE_10044, R.string.app_tip); 
		}
	}
	
	/**
	 * Server check of the entered code with a blocking progress dialog; "reg" is the type sent by
	 * onMyNextStep.
	 */
	private void doCheckCode(String type) {
		showProgressDlg();
		final String verifier = verifierCodeEditText.getText().toString();
		
		mWaitHttpReponseHandler = new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject content) {
				// Ignores replies that were superseded or arrived after onDestroy.
				if (mWaitHttpReponseHandler == this) {
					mWaitHttpReponseHandler = null;
					cancelProgressDlg();
					if (content != null) {
						FastJSONObject jsonObject = content.optJSONObject("didi_code");
						// A dialog from processResult means the code was rejected or rate limited,
						// so the field is cleared for a new attempt.
						if (processResult(jsonObject)) {
							verifierCodeEditText.setText("");
							if (jsonObject != null) {
								int numError = jsonObject.optInt("nums_error_verify");
								// Failure counts 1 to 8 map to lockout seconds, for example 5
								// gives 120 and 1 or 2 give 0 (no timer); any other count,
								// including 0 from an "error" reply, sets -1 and locks input.
								if(numError >= 1 && numError <= 8){
									int waitTime = sNumTimeMap.get(numError);
									if (waitTime > 0)
									createWaitInputTimer(0, waitTime);
								}else{
									totalWaitInputTime = -1;
								}
								updateInputUI();
								updateKeyboard();
							}
						} else if (content != null) {
							if (ERROR_CODE.hasSystemErrorCode(content)) {
								int error_code = content.optInt("error_code");
								if (error_code > 0) {
									verifierCodeEditText.setText("");
								}
								DialogBuilder.alert(RegisterValidateCodeActivity.this, 
										ERROR_CODE.getSystemErrorMsg(getApplicationContext(), content), 
										getString(R.string.login_err_title));
							} else {
								// Neither a dialog nor a system error counts as success.
								gotoNextview();
							}
						}
					}
				}
			}
			
		};
		NetworkEngine.getSingleton().checkVerifyCode(verifier, type, countryCode, mobile_number, LoginInfo.AccountType.PhoneNumber + "", mWaitHttpReponseHandler);
	}
	
	/**
	 * Forwards the verified code and phone details to the name and password screen, then closes
	 * this one so Back does not return here.
	 */
	private void gotoNextview() {
		String verifier = verifierCodeEditText.getText().toString();
		
		Intent i = new Intent(this, RegisterSetNamePsw.class);
		i.putExtra("checkcode", "true");
		i.putExtra("verifier", verifier);
		i.putExtra("mobile_number", mobile_number);
		i.putExtra("countryCode", countryCode);
		startActivity(i);
		finish();
	}
	
	/**
	 * Tapping the slots submits a full code, or otherwise brings up the keyboard; while locked the
	 * layout is disabled.
	 */
	private View.OnClickListener codeTextViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String verifier = verifierCodeEditText.getText().toString();
			if (verifier.length() >= codeNum) {
				onMyNextStep();
			} else {
				updateKeyboard();
			}
		}
	};
	
	/**
	 * Fills the EditText with the code held by SmsListener; the text watcher then mirrors it and
	 * submits it.
	 */
	public class SmsReceiver extends UIBroadcastCenterReceiver {
	
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.SmsReceived;
		}
	
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			// Null means no code has been captured, so the broadcast is ignored and waiting
			// continues.
			String code = SmsListener.getVerifierCode();
			if (code != null) {
				SmsListener.setWaitingForSms(false);
				SmsListener.resetVerifierCode();
				verifierCodeEditText.setText(code);
			}
		}
	};
	private SmsReceiver smsReceiver = new SmsReceiver();

	private Dialog progrressDlg;
	/**
	 * Maps consecutive failed-check counts to lockout seconds; doCheckCode reads only keys 1 to 8.
	 */
	private static HashMap<Integer, Integer> sNumTimeMap = new HashMap<Integer, Integer>();
	private static void initsNumTimeMap(){
		if(sNumTimeMap.isEmpty()){
			sNumTimeMap.put(1, 0);
			sNumTimeMap.put(2, 0);
			sNumTimeMap.put(3, 60);
			sNumTimeMap.put(4, 60);
			sNumTimeMap.put(5, 120);
			sNumTimeMap.put(6, 180);
			sNumTimeMap.put(7, 300);
			sNumTimeMap.put(8, 480);	
			sNumTimeMap.put(9, 24*3600);	
			sNumTimeMap.put(10, 2*24*3600);						
		}
	}
	
	/**
	 * Reuses any open dialog instead of stacking a second; cancelling it only drops the reference,
	 * and the request keeps running.
	 */
	private void showProgressDlg() {
		if (progrressDlg == null) {
			progrressDlg = DialogBuilder.showProgress(this,
					getString(R.string.app_tip),
					getString(R.string.app_waiting),
					true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancelProgressDlg();
						}
					});
		}
	}
	
	/**
	 * Same as showProgressDlg but names the number being called; an existing dialog is kept as it
	 * is.
	 */
	private void showCallProgressDlg() {
		if (progrressDlg == null) {
			progrressDlg = DialogBuilder.showProgress(this,
					getString(R.string.app_tip),
					getString(R.string.Calling___,mobile_number),
					true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancelProgressDlg();
						}
					});
		}
	}	
	
	/**
	 * Returns false when nothing is shown, so calling it repeatedly is harmless.
	 */
	private boolean cancelProgressDlg() {
		if (progrressDlg == null) {
			return false;
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("test_bind cancelProgressDlg 2");
		}
		// Dismiss can throw IllegalArgumentException if the window is already gone; the reference
		// is cleared either way.
		try {
			progrressDlg.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		progrressDlg = null;
		return true;
	}
	
	/**
	 * Asks the server to resend the code by SMS, or by phone call when isCall is true.
	 */
	private void requestCode(final boolean isCall) {
		if (isCall) {
			showCallProgressDlg();
			// Holds the call dialog for at least two seconds.
			closeCallDialogHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			showProgressDlg();
		}
		 
		mWaitHttpReponseHandler = new DigiJsonHttpResponseHandler() {

			@Override
			public void onFinish(FastJSONObject content) {
				if (mWaitHttpReponseHandler == this) {
					mWaitHttpReponseHandler = null;
					// For a call whose two seconds have not passed, the dialog stays and
					// closeCallDialogHandler closes it later, since the token is now null.
					if (!(isCall && closeCallDialogHandler.hasMessages(0))) {
						cancelProgressDlg();
					}
					if (content != null) {
						FastJSONObject jsonObject = content.optJSONObject("didi_code");
						if (processResult(jsonObject)) {
							// A rate-limit or error dialog is shown, so the progress dialog closes
							// at once and the pending close is dropped.
							closeCallDialogHandler.removeMessages(0);
							cancelProgressDlg();
						} else if (ERROR_CODE.hasSystemErrorCode(content)) {
							DialogBuilder.alert(RegisterValidateCodeActivity.this, ERROR_CODE.getSystemErrorMsg(getApplicationContext(), content), getString(R.string.login_err_title));
						}
					}
				}
			}
			
		};
		NetworkEngine.getSingleton().requestRegisterVerifyCode(mobile_number, countryCode, "resend", isCall, mWaitHttpReponseHandler);
	}
	
	/**
	 * Returns true only when it has shown a dialog, so callers can tell a rejection or rate limit
	 * from other outcomes.
	 */
	private boolean processResult(FastJSONObject jsonObject) {
		if (jsonObject != null) {
			int numError = jsonObject.optInt("nums_error_verify");
			if (numError > 0) {
				// The message gets the attempts left out of ten: 3 failures gives 7.
				String tip = getString(R.string.The_code_you_entered_is_invalid__Please_try_again_, (10 - numError));
			    
			    DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
			    .setMessage(tip)
			    .setNegativeButtonText(R.string.common_ok)
			    .show();
				return true;
			}
			
			String error = jsonObject.optString("error");
			
			if (error != null) {
				// Example: 90 minutes splits into 1 hour 30 minutes and uses the hours-and-minutes
				// text; 120 gives 2 hours only; 45 gives minutes only; 0 gives the hours text with
				// 0.
				int totalMinutes = jsonObject.optInt("minute");
				int hour = totalMinutes / 60;
				int minute = totalMinutes % 60;
				if (error.equals("verify")) {
					String tip = "";
					if (minute == 0) {
						tip = getString(R.string.you_may_try_again_after____hours_, hour);
					} else if (hour == 0){
						tip = getString(R.string.you_may_try_again_after____minutes_, minute);
					} else {
						tip = getString(R.string.you_may_try_again_after____hours____minutes_, hour, minute);
					}
					tip = getString(R.string.You_have_guessed_too_many_times) + tip;
				    
				    DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
				    .setMessage(tip)
				    .setNegativeButtonText(R.string.common_ok)
				    .show();
					return true;
				} else if (error.equals("sms") || error.equals("call")) {
					String tip = "";
					if (minute == 0) {
						tip = getString(R.string.please_wait____hours_before_trying_again_, hour);
					} else if (hour == 0){
						tip = getString(R.string.please_wait____minutes_before_trying_again_, minute);
					} else {
						tip = getString(R.string.please_wait____hours____minutes_before_trying_again_, hour, minute);
					}
					tip = getString(R.string.Recent_verification_attempted___) + tip;
				    
				    DigiDialogFragment.createBuilder(getBaseContext(), getSupportFragmentManager())
				    .setMessage(tip)
				    .setNegativeButtonText(R.string.common_ok)
				    .show();
					return true;
				}
			}
		}
		return false;
	}
	
}
