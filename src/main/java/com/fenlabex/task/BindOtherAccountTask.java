/*
 * Binds another account of a given type to the current user through NetworkEngine.bind and reports
 * the outcome as a boolean. On a null reply or a system error code, the listener gets false and an
 * alert titled with the sign-up string shows the server's message. Otherwise the listener gets
 * true and, for a phone-number account, the cached mobile number in MyUserInfo is updated.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class BindOtherAccountTask {

	private DigiBaseActivity view = null;
	
	private ITaskSimpleResultListener listener = null;
	private String toAccount;

	private LoginInfo.AccountType accountType;

	private String authString;

	private String countryCode;
	
	public BindOtherAccountTask(final DigiBaseActivity _view, final String toAccount, final LoginInfo.AccountType accountType, final String authString, final String countryCode){
		view = _view;
		this.toAccount = toAccount;
		this.accountType = accountType;
		this.authString = authString;
		this.countryCode = countryCode;
	}
	

	public void execute(final ITaskSimpleResultListener listener) {
		this.listener = listener;
		// The account type is sent as its enum ordinal and parsed back in doInBackground.
		// Reordering LoginInfo.AccountType therefore changes the number sent, and a null
		// accountType throws here.
		execute(toAccount, String.valueOf(accountType.ordinal()) , authString, countryCode);
	}
	
	public void execute(String... info) {
		doInBackground(info);
	}
	
	
	protected void doInBackground(String... params) {
		// Needs at least four strings, in this order: account, type ordinal, auth string, country
		// code.
		NetworkEngine.getSingleton().bind(params[0], Integer.parseInt(params[1]), params[2], params[3], new DigiJsonHttpResponseHandler(){
			@Override
			public void onFinish(final FastJSONObject content){
				onPostExecute(content);
			}
		});
	}
	
	
	protected void onPostExecute(final FastJSONObject result) {
		if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
				if (listener != null) {
					listener.onResult(false);
				}
				DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view.getApplicationContext() , result),  view.getString(R.string.sign_up));
			} else {
				if (listener != null) {
					listener.onResult(true);
				}
				MyUserInfo user = MyUserInfo.getSingleton();
				switch (accountType) {
				case PhoneNumber:
					user.setMobileNumber(toAccount);
					break;
				}
		}
	}
}
