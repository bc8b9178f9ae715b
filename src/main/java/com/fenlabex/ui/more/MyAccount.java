/*
 * Account screen that shows the user's id and the binding state of their mobile number, email and
 * Facebook, with links to the screens that change them. onCreate wires the click handlers once.
 * onResume rebuilds the three status texts each time, so changes made in MatchContacts or
 * MyAccountEmail (started for result with codes 1001 and 2001) appear on return. The Facebook row
 * and its separator line are shown only for Facebook accounts. Reset password opens a dialog
 * fragment, and delete account opens a web page in the browser.
 */
package com.fenlabex.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.settings.ui.SettingsMyProfileChangePasswordDialog;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class MyAccount extends DigiBaseActivity{
	private View view_mobile;
	private TextView txt_mobile;
	private TextView txt_email;
	private TextView txt_facebook;
	private LinearLayout view_email;
	private LinearLayout view_facebook;
	private LinearLayout view_reset_password;
	private LinearLayout view_delete_account;

	
	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_account;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.setting_myaccount);

		// digi number
		TextView txt_digi_number = (TextView)this.findViewById(R.id.txt_digi_number);
		// Concatenating with an empty string makes the id text, so setText shows its value; a bare
		// int would be taken as a string resource id instead.
		txt_digi_number.setText("" + LoginInfo.getSingleton().getId());

		// mobile number
		txt_mobile = (TextView)this.findViewById(R.id.account_txt_mobile);
		LoginInfo info = LoginInfo.getSingleton();
			view_mobile = (View)this.findViewById(R.id.account_layout_mobile);
			view_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), MatchContacts.class);
					// MatchContacts reads this leftBtnTxt extra when it starts.
					intent.putExtra("leftBtnTxt",getString(R.string.app_set));
					startActivityForResult(intent, 1001);
				}
			});
		// EMAIL
		txt_email =(TextView)this.findViewById(R.id.account_txt_email);
			view_email = (LinearLayout)this.findViewById(R.id.account_layout_email);
			view_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyAccount.this, MyAccountEmail.class);
					startActivityForResult(intent, 2001);
				}
			});
		
		// Facebook
		txt_facebook =(TextView)this.findViewById(R.id.account_txt_fb);
			view_facebook = (LinearLayout)this.findViewById(R.id.account_layout_fb);
			// Only Facebook-type accounts get the Facebook row; for any other type, both the row
			// and its separator are hidden.
			if(info.getAccoutType() != LoginInfo.AccountType.Facebook){
				findViewById(R.id.separate_line_account_layout_fb).setVisibility(View.GONE);
				view_facebook.setVisibility(View.GONE);
			}else{
				findViewById(R.id.separate_line_account_layout_fb).setVisibility(View.VISIBLE);
				view_facebook.setVisibility(View.VISIBLE);
			}

		// reset password
		view_reset_password = (LinearLayout)this.findViewById(R.id.account_layout_reset_psw);
		view_reset_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SettingsMyProfileChangePasswordDialog().show(getSupportFragmentManager(), null);
			}
		});

		// delete account
		view_delete_account = (LinearLayout)this.findViewById(R.id.account_layout_delete_account);
		view_delete_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW hands the account-deletion page to whatever app handles web links,
				// so deletion happens outside this app.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/index.php?r=accountDels"));
				startActivity(browserIntent);
			}
		});

		TextView tvDidiNumber = (TextView) findViewById(R.id.tv_didi_number);
		TextView tvMobileNumber = (TextView) findViewById(R.id.tv_mobile_number);
		TextView tvEmailAddress = (TextView) findViewById(R.id.tv_email_address);
		TextView tvFacebookNumber = (TextView) findViewById(R.id.tv_facebook_number);
		TextView tvResetPassword = (TextView) findViewById(R.id.tv_reset_password);
		TextView tvDeleteAccount = (TextView) findViewById(R.id.tv_delete_account);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Texts are filled here rather than in onCreate so they are current after returning from
		// the mobile or email screens.
		txt_mobile.setText(getMobileDisplayStr());
		txt_email.setText(getEmailDisplayStr());
		txt_facebook.setText(getFacebookDisplayStr());
	}

	private String getMobileDisplayStr(){
		// The bound number is shown only when the mobile flag is set; otherwise the not-bound
		// label is shown.
		return MyUserInfo.getSingleton().getIsBindMobile(getApp()) ? MyUserInfo.getSingleton().getMobileNumber() : getString(R.string.myaccount_not_binded);
	}
	private String getFacebookDisplayStr(){
		return MyUserInfo.getSingleton().getIsBindFacebook() ? MyUserInfo.getSingleton().getFacebookId() : getString(R.string.myaccount_not_binded);
	}

	/**
	 * Besides building the label, this can change state: it clears the singleton's stored email
	 * when it contains the test domain. It then chooses between the bound email, the not-validated
	 * label when only an unverified email exists, and the not-bound label. For example, with no
	 * bound email but an unverified one stored, the result is the not-validated string.
	 */
	private String getEmailDisplayStr(){
		if(MyUserInfo.getSingleton().getEmail() != null &&
				MyUserInfo.getSingleton().getEmail().contains("@test.app.example")){
			// 隐藏测试邮箱
			MyUserInfo.getSingleton().setEmail("");
		}
		return MyUserInfo.getSingleton().getIsBindEmail() ? MyUserInfo.getSingleton().getEmail() : MyUserInfo.getSingleton().getUnverifiedEmail(getApp()) !=null ? getString(R.string.myaccount_not_validated) : getString(R.string.myaccount_not_binded);
	}
}
