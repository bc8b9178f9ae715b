/*
 * Runs the step where the user types a four-digit code sent to a mobile number, for one of three
 * flows chosen by the from extra: registration, "retrieve_passwod" or "bindmobile". The next
 * button or the keyboard's next action first checks the code's format locally. It then either
 * checks the code with CheckVerifyCodeTask and opens the following screen, or binds the number
 * with BindOtherAccountTask and waits for contacts to reload. All network steps share one progress
 * dialog field; cancelProgressDlg clears it, and its return value decides whether the bind flow
 * finishes the activity. The resend button limits requests with a flag that a delayed handler
 * message clears.
 */
package com.fenlabex.view.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.BindOtherAccountTask;
import com.fenlabex.task.CheckVerifyCodeTask;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.RequestBindMobileVerifyCodeTask;
import com.fenlabex.task.RetrievePasswordTask;
import com.fenlabex.ui.more.MatchContacts;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.ResetPasswordInputMobile;
import com.fenlabex.view.ResetPasswordInputNewPassword;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.global.context.helper.GlobalContextHelper;

public class RegisterValidateNumber extends DigiBaseActivity {

	/**
	 * Flow selector read from the intent or the saved state. Null or any value other than
	 * "retrieve_passwod" and "bindmobile" takes the registration branch, except in requestCode,
	 * which needs "register" to send anything.
	 */
	private String from;

	private Button reg_next;

	private Button reg_resend_btn;

	private EditText reg_validate_number_et;

	private Button loginfb;

	private String mobile_number;
	// 记录当前用户的国家码
	private String countryCode;
	/**
	 * True from a resend tap until the handler's message 0 arrives; while it is set, further taps
	 * only show a wait notice.
	 */
	private boolean waitingFor20Second = false;

	/**
	 * Set while the bind flow waits for ContactFriendInfoManager to reload; updateLoadingDialog
	 * acts only while it is true, so other broadcasts are ignored.
	 */
	private boolean mIsUploadingContacts;
	/**
	 * Handles only message 0, which requestCode posts; it restores the resend label and allows
	 * resending again.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				reg_resend_btn
						.setText(R.string.chatting_long_click_menu_resend_msg_img);
				waitingFor20Second = false;
				break;
			}
		}
	};

	@Override
	protected int getContentViewLayout() {
		return R.layout.reg_by_mobile_2;
	}

	/**
	 * Null means no dialog is showing. showProgressDlg creates one only when this is null, so
	 * repeated calls never stack dialogs.
	 */
	private Dialog progrressDlg;

	/**
	 * String.matches needs the whole text to match, so only exactly four ASCII digits pass: "0427"
	 * is accepted, while "427", "04271" and "04a7" are rejected before any network call.
	 */
	private boolean checkVerifierLocal(String verifier) {
		if (verifier.matches("[0-9]{4}")) {
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For each of the three keys the intent extra wins and the saved bundle is only a
		// fallback, so a key stays null if neither source has it.
		Bundle extra = getIntent().getExtras();

		if (extra != null && extra.containsKey("mobile_number")) {
			mobile_number = extra.getString("mobile_number");
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("mobile_number")) {
			mobile_number = savedInstanceState.getString("mobile_number");
		}

		if (extra != null && extra.containsKey("from")) {
			from = extra.getString("from");
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("from")) {
			from = savedInstanceState.getString("from");
		}

		// initialize CountryCode
		if (extra != null && extra.containsKey("countryCode")) {
			countryCode = extra.getString("countryCode");
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("countryCode")) {
			countryCode = savedInstanceState.getString("countryCode");
		}

		// Saved only when both the flow and the number are known; countryCode may still be null at
		// this point.
		if (from != null && mobile_number != null) {
			getApp().saveLastVerifyMobileInfo(mobile_number, from, countryCode);
		}

		setTitle(R.string.verification);

		TextView mobileText;

		mobileText = (TextView) findViewById(R.id.reg_verify_mobile_number_hint_txt);
		if (mobileText != null) {
			mobileText.setText(getString(R.string.bind_mcontact_input_verify_hint));
		}

		mobileText = (TextView) findViewById(R.id.reg_verify_mobile_number_hint_txt2);
		if (mobileText != null) {
			mobileText.setText(getString(
					R.string.bind_mcontact_input_verify_hint2, mobile_number));
		}

		reg_resend_btn = (Button) findViewById(R.id.reg_resend_btn);
		reg_resend_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCode();
			}
		});

		reg_validate_number_et = (EditText) findViewById(R.id.reg_validate_number_et);
		reg_validate_number_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							onNextStep();
							handled = true;
						}
						return handled;
					}
				});

		reg_next = (Button) findViewById(R.id.reg_next);
		reg_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextStep();
			}
		});

		loginfb = (Button) findViewById(R.id.reg_loginby_fb);
		// Only the bindmobile flow hides the resend button and records the number and country code
		// on MyUserInfo as unverified, before the code is confirmed.
		if (from != null && from.equals("retrieve_passwod")) {
			loginfb.setVisibility(View.INVISIBLE);
		} else if (from != null && from.equals("bindmobile")) {
			reg_resend_btn.setVisibility(View.GONE);
			loginfb.setVisibility(View.INVISIBLE);

			MyUserInfo.getSingleton().setUnverifiedMobileNumber(getApp(),
					mobile_number);
			MyUserInfo.getSingleton().setUnverifiedMobileCountryCode(getApp(),
					countryCode);
		} else {
			loginfb.setVisibility(View.INVISIBLE);
		}
		if (extra != null && extra.containsKey("countryCode")) {
			countryCode = extra.getString("countryCode");
		}

		// Registers the receiver whose ContactFriendInfo broadcasts drive updateLoadingDialog
		// after a successful bind.
		addUpdateViewReceiver(new ContactInfoReceiver());
	}

	/**
	 * Returns to the screen that started the current flow. FLAG_ACTIVITY_CLEAR_TOP drops the
	 * activities above an existing instance, and this activity is finished so back does not return
	 * to it.
	 */
	private void doBack() {
		Intent it;
		if (from != null && from.equals("retrieve_passwod")) {
			it = new Intent(RegisterValidateNumber.this,
					ResetPasswordInputMobile.class);
		} else if (from != null && from.equals("bindmobile")) {
			it = new Intent(RegisterValidateNumber.this, MatchContacts.class);
		} else {
			it = new Intent(RegisterValidateNumber.this, Register.class);
		}
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("ANIM_ACTION_KEY", 1);
		startActivity(it);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key is always consumed here, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Dispatches by flow only after the local format check. bindmobile goes straight to doBind,
	 * and the other two send a code type of "reset_password" or "reg" to the server check.
	 */
	private void onNextStep() {

		String verifier = reg_validate_number_et.getText().toString();
		if (checkVerifierLocal(verifier)) {
			if (from != null && from.equals("retrieve_passwod")) {
				doCheckCode("reset_password");
			} else if (from != null && from.equals("bindmobile")) {
				doBind();
			} else {
				doCheckCode("reg");
			}
		} else {
			DialogBuilder.alert(this, R.string.ERROR_CODE_10044, R.string.app_tip);
		}
	}

	private void doCheckCode(String codeType) {
		showProgressDlg();

		String verifier = reg_validate_number_et.getText().toString();
		CheckVerifyCodeTask task = new CheckVerifyCodeTask(this, verifier,
				codeType, countryCode, mobile_number,
				LoginInfo.AccountType.PhoneNumber);
		// The dialog is closed whatever the result; on failure the activity only drops the dialog
		// and stays on this screen.
		task.execute(new ITaskSimpleResultListener() {
			@Override
			public void onResult(boolean bOK) {
				cancelProgressDlg();

				if (bOK) {
					gotoNextview();
				}
			}
		});
	}

	private void doBind() {
		showProgressDlg();

		String verifier = reg_validate_number_et.getText().toString();

		BindOtherAccountTask task = new BindOtherAccountTask(this,
				mobile_number, LoginInfo.AccountType.PhoneNumber, verifier, countryCode);
		// On success the dialog stays open, and uploadMobileContacts reuses it while contacts
		// reload. Here it is closed only on failure.
		task.execute(new ITaskSimpleResultListener() {
			@Override
			public void onResult(boolean bOK) {
				if (bOK) {
					MyUserInfo.getSingleton().setMobileNumber(mobile_number);
					uploadMobileContacts();
				} else {
					cancelProgressDlg();
				}
			}
		});
	}

	/**
	 * Starts a contact reload and checks at once whether it has already finished. If
	 * updateLoadingDialog closed the dialog and finished the activity, progrressDlg is null, so
	 * the flag is reset and later broadcasts do nothing.
	 */
	private void uploadMobileContacts() {
		ContactFriendInfoManager.getSingleton().loadNewest();
		mIsUploadingContacts = true;
		updateLoadingDialog();
		if (progrressDlg == null) {
			mIsUploadingContacts = false;
		}
	}

	/**
	 * Acts only when the account reports a bound mobile and a contact upload is pending. While
	 * ContactFriendInfoManager is loading, it makes sure the dialog shows; otherwise it closes the
	 * dialog and finishes the activity. finish is called only when cancelProgressDlg returns true,
	 * so a second call after the dialog is gone does not finish again.
	 */
	private void updateLoadingDialog() {
		boolean isBindMobile = MyUserInfo.getSingleton().getIsBindMobile(
				GlobalContextHelper.getContext());
		if (isBindMobile && mIsUploadingContacts) {
			if (ContactFriendInfoManager.getSingleton().ismIsLoading()) {
				showProgressDlg();
			} else {
				if (cancelProgressDlg()) {
					finish();
				}
			}
		}
	}

	/**
	 * Passes the entered code, number and country code to the next screen; only the registration
	 * target also gets checkcode set to "true". This activity is not finished here and stays on
	 * the stack.
	 */
	private void gotoNextview() {
		String verifier = reg_validate_number_et.getText().toString();

		Intent it;
		if (from != null && from.equals("retrieve_passwod")) {
			it = new Intent(RegisterValidateNumber.this,
					ResetPasswordInputNewPassword.class);
		} else if (from != null && from.equals("bindmobile")) {
			it = new Intent(RegisterValidateNumber.this, MatchContacts.class);
		} else {
			it = new Intent(RegisterValidateNumber.this, RegisterSetNamePsw.class);
			it.putExtra("checkcode", "true");
		}

		it.putExtra("verifier", verifier);
		it.putExtra("mobile_number", mobile_number);
		it.putExtra("countryCode", countryCode);

		startActivity(it);
	}

	private void showProgressDlg() {
		// A cancel by the user goes through cancelProgressDlg, so the field is cleared and a later
		// call can open a new dialog.
		if (progrressDlg == null) {
			progrressDlg = DialogBuilder.showProgress(RegisterValidateNumber.this,
					getString(R.string.app_tip), getString(R.string.app_waiting),true,
					 new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelProgressDlg();
						}
					});
		}
	}
	 
	/**
	 * Returns false when no dialog was showing and true after dismissing one; callers use this to
	 * act once per dialog.
	 */
	private boolean cancelProgressDlg() {
		if(LogUtility.isEnable()){
			LogUtility.trace("test_bind cancelProgressDlg 2");
		}
		if(progrressDlg==null)return false;
		// An IllegalArgumentException from dismiss is caught, so the field is still cleared
		// afterwards.
		try {
			progrressDlg.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		progrressDlg = null;
		return true;
	}

	private void requestCode() {
		// While the flag is set, a tap only changes the label and shows a toast.
		if (waitingFor20Second) {
			reg_resend_btn.setText(R.string.requestcode_waiting20second);
			DialogBuilder.showToastCenter(R.string.requestcode_waiting20second);
			return;
		} else {
			// The flag is set and its reset scheduled before the request is chosen, so even a flow
			// value with no matching branch starts the 30000 ms wait.
			waitingFor20Second = true;
			uiHandler.sendEmptyMessageDelayed(0, 30000);

			if (from != null && from.equals("retrieve_passwod")) {
				RetrievePasswordTask task = new RetrievePasswordTask(this,
						mobile_number, countryCode, LoginInfo.AccountType.PhoneNumber);

				task.execute(new ITaskSimpleResultListener() {
					@Override
					public void onResult(boolean bOK) {
						// requestCode opens no progress dialog itself, so these cancel calls only
						// close one left open by another step.
						cancelProgressDlg();
					}
				});
			} else {
				if (from != null && from.equals("bindmobile")) {
					RequestBindMobileVerifyCodeTask task = new RequestBindMobileVerifyCodeTask(
							this, mobile_number, countryCode);

					task.execute(new ITaskSimpleResultListener() {
						@Override
						public void onResult(boolean bOK) {
							cancelProgressDlg();
							DialogBuilder.showToastCenter(R.string.common_done);
						}
					});
				} else if (from != null && from.equals("register")) {
					NetworkEngine.getSingleton().requestRegisterVerifyCode(
							mobile_number, countryCode, "resend", false,
							new DigiJsonHttpResponseHandler() {
								@Override
								public void onFinish(FastJSONObject object) {
									cancelProgressDlg();
									// Success needs a non-null response whose request_result is
									// exactly "success"; a missing key or any other value shows
									// the failure toast.
									if (object != null
											&& object.has("request_result")
											&& object.getString(
													"request_result")
													.equals("success")) {
										DialogBuilder
												.showToastCenter(R.string.resend_ok);
									} else {
										DialogBuilder
												.showToastCenter(R.string.failed);
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Receives ContactFriendInfo broadcasts for as long as this activity keeps it registered.
	 */
	public class ContactInfoReceiver extends UIBroadcastCenterReceiver {

		@Override
		public boolean isFirstCallOnReceiver() {
			return false;
		}

		@Override
		public BroadcastId getActionName() {
			return BroadcastId.ContactFriendInfo;
		}

		@Override
		public void onReceive(BroadcastId actionName, Object... args) {
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_bind onReceive");
			}
			// Re-checks the dialog first, then clears the upload flag once loading has stopped, so
			// further broadcasts are ignored.
			updateLoadingDialog();
			if (!ContactFriendInfoManager.getSingleton().ismIsLoading()) {
				mIsUploadingContacts = false;
			}
		}

	}
}
