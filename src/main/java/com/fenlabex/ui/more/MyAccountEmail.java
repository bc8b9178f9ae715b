/*
 * Manages a screen with one email field and a button for sending a verification email. The field
 * is prefilled from the user singleton. A TextWatcher keeps the button enabled only for valid
 * input. updateButtonStatus then sets the label and lock state from the login type and the stored
 * emails. The activity observes UserBean broadcasts from onCreate until onDestroy so that state is
 * refreshed when the user changes. A successful send stores the address as unverified and
 * refreshes the button once the confirmation dialog is dismissed.
 */
package com.fenlabex.ui.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.task.ITaskSimpleResultListener;
import com.fenlabex.task.SendValidateEmailTask;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class MyAccountEmail extends DigiBaseActivity implements BroadcastCenter.Receiver {
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_email;
	}
	
	private EditText emailEdit;
	private Button okBtn;
	@Override
	public void onReceive(BroadcastId id, Object... args) {
		// Only UserBean broadcasts are acted on, and each one re-derives the button label and
		// enabled state from the current user and login info.
		if (id == BroadcastId.UserBean)
		{
			updateButtonStatus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer added in onCreate so the destroyed activity stops receiving
		// UserBean callbacks.
		BroadcastCenter.getInstance().removeObserver(this,
				BroadcastId.UserBean);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
	        getSupportActionBar().setTitle(R.string.verify_email);
	    } catch (Exception e) { e.printStackTrace(); }
		BroadcastCenter.getInstance().addObserver(this, BroadcastId.UserBean);
		okBtn = (Button)findViewById(R.id.setting_email_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendValidatingEmail();
			}
		});
		emailEdit = (EditText)findViewById(R.id.login_account_auto);
		emailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed on every text change: the button is enabled only for a non-empty
				// string that Utils.isValidEmail accepts.
				okBtn.setEnabled(s.length() != 0 && Utils.isValidEmail(s.toString()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		MyUserInfo u = MyUserInfo.getSingleton();
		// A bound email takes precedence; otherwise the locally stored unverified address, if
		// there is one, prefills the field.
		if(u.getIsBindEmail()){
			emailEdit.setText(u.getEmail());
		}else{
			if(u.getUnverifiedEmail(getApp())!=null){
				emailEdit.setText(u.getUnverifiedEmail(getApp()));
			}
		}
		String email = emailEdit.getText().toString();
		okBtn.setEnabled(email.length() != 0 && Utils.isValidEmail(email.toString()));
		// Runs after the validity check, so the enabled state it sets is the one that stands
		// unless a later setText fires the watcher again.
		updateButtonStatus();
	}

	private void updateButtonStatus() {
		MyUserInfo u = MyUserInfo.getSingleton();
		LoginInfo.AccountType atype = LoginInfo.getSingleton().getAccoutType();
		// Facebook logins and accounts with a bound email both lock the field and disable the
		// button under the verified label.
		if (atype == LoginInfo.AccountType.Facebook){
			okBtn.setText(R.string.settings_email_addr_verified);
			okBtn.setEnabled(false);
			emailEdit.setEnabled(false);
			
		} else {
			if (u.getIsBindEmail()) {
				okBtn.setText(R.string.settings_email_addr_verified);
				okBtn.setEnabled(false);
				emailEdit.setEnabled(false);
			} else {

				String unverifyEmail = u.getUnverifiedEmail(this);
				if (unverifyEmail != null && unverifyEmail.length() > 0) {
					okBtn.setText(R.string.email_verified);
					okBtn.setEnabled(true);
					emailEdit.setEnabled(true);
					// Setting the text fires the TextWatcher, which re-applies the validity check
					// to the button after the setEnabled(true) above.
					emailEdit.setText(unverifyEmail);
				} else {
					okBtn.setText(R.string.verify_email);
					okBtn.setEnabled(true);
					emailEdit.setEnabled(true);
				}
			}
		}
	}

	private void sendValidatingEmail(){
		String curEmail = emailEdit.getText().toString();

		// Invalid input stops here with an error dialog, and no task is started.
		if(!Utils.isValidEmail(curEmail)){
			DialogBuilder.alert(this, R.string.ERROR_CODE_10065,R.string.app_tip);
			return;
		}

		SendValidateEmailTask max = new SendValidateEmailTask(this,curEmail);
		max.execute(new ITaskSimpleResultListener() {
			@Override
			public void onResult(boolean bOk) {
				// Only success is handled; on failure the field and the stored emails stay as they
				// were.
				if(bOk) {
					// Reads the field again when the result arrives, clears the bound email and
					// stores this address as unverified so getUnverifiedEmail returns it on the
					// next refresh.
					String curEmail = emailEdit.getText().toString();
					MyUserInfo.getSingleton().setEmail("");
					MyUserInfo.getSingleton().setUnverifiedEmail(getApp(), curEmail);

					DialogBuilder.alert(MyAccountEmail.this, R.string.myaccount_done_send_verilidate_email, R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The refresh waits until the user dismisses the confirmation dialog.
							updateButtonStatus();
						}
					});
				}
			}
		});
	}
}
