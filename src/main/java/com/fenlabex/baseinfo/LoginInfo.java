/*
 * Keeps the current user's session in one process-wide instance: id, token, account, account type
 * and an authorized flag, persisted to SharedPreferences and filled in by network login callbacks.
 * login, register and facebookLogin each broadcast LoginInfo at once if a valid session already
 * exists. Otherwise they start a NetworkEngine task whose LoginListener writes the result into
 * this instance and then broadcasts LoginInfo or LoginInfoError. Only a weak reference to the
 * running task is kept, so cancelAllLoginAndRegister can stop it without keeping it alive. Reading
 * and saving the stored copy are separate explicit calls; a successful login does not save by
 * itself.
 */
package com.fenlabex.baseinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.global.context.helper.GlobalContextHelper;

import java.lang.ref.WeakReference;

public class LoginInfo implements java.io.Serializable {

	private int mId;
	/**
	 * Starts as an empty string, so a fresh instance fails isValid until a token is set.
	 */
	private String mToken = "";
	private String mTokenSecret;
	private String mAccount;
	private String mPassword;
	private String mCountryCode;
	private AccountType mAccoutType = LoginInfo.AccountType.Unknow;
	private boolean mIsAuthorized = false;
	private boolean isRegister = false;
	private LoginType mLoginType = LoginInfo.LoginType.Unknow;
	/**
	 * Transient keeps it out of Java serialization, and the weak reference lets a finished task be
	 * collected; it holds only the most recently started task.
	 */
	private transient WeakReference<AsyncTask> onGoingNetWorkTask;
	
	public enum AccountType {
		Unknow,
		Email,
		PhoneNumber,
		DigiID,
		Facebook,
		Twitter,
	}
	public static final String LOGIN_INFO_CHANGED = LoginInfo.class.getName();
	/**
	 * Also the SharedPreferences file name used by both readLocalLoginInfo and saveLocalLoginInfo.
	 */
	private static final String LOCAL_LOGIN_INFO_FILE_NAME = LoginInfo.class.getName();
	
	private static final String USERID 		= 	"userId";
	private static final String TOKEN 		=	"access_token";
	private static final String TOKENSECRET	=	"tokenSecret";
	private static final String ACCOUNT		=	"account";
	private static final String PASSWORD	=	"password";
	private static final String AUTHORIZED	=	"authorized";
	private static final String ACCOUNT_TYPE =	"account_type";
	
	public static LoginInfo getSingleton() {
		return sSingleton;
	}
	
	public boolean isAuthorized() {
		return mIsAuthorized;
	}
	public enum LoginType {
		Unknow,
		Register,
		Normal,
		Facebook,
	}
	
	
	public void setAuthorized(boolean isAuthorize) {
		mIsAuthorized = isAuthorize;
	}
	
	public int getId() {
		return mId;
	}
	public void setId(int mUserId) {
		this.mId = mUserId;
	}

	public String getToken() {
		return mToken;
	}
	
	public void setToken(String mToken) {
		this.mToken = mToken;
	}
	
	public String getTokenSecret() {
		return mTokenSecret;
	}
	public void setTokenSecret(String tokenSecret) {
		this.mTokenSecret = tokenSecret;
	}
	
	public String getAccount() {
		return mAccount;
	}
	
	public void setAccount(String account) {
		mAccount = account;
	}
	
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String password) {
		mPassword = password;
	}
	public boolean isRegister() {
		return isRegister;
	}
	public void setRegister(boolean isRegister) {
		this.isRegister = isRegister;
	}
	public String getmCountryCode() {
		return mCountryCode;
	}
	public void setmCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}
	public AccountType getAccoutType() {
		return mAccoutType;
	}
	public void setAccoutType(AccountType accout_type) {
		this.mAccoutType = accout_type;
	}
	
	public LoginType getLoginType() {
		return mLoginType;
	}
	
	public void setLoginType(LoginType type) {
		mLoginType = type;
	}
	/**
	 * All three must hold. For example, an authorized session with id 0, or a null or empty token,
	 * is not valid.
	 */
	public boolean isValid() {
		return mIsAuthorized && mId != 0 && mToken != null && mToken.length() > 0 ;
	}
	/**
	 * The private constructor below makes this the only instance, and getSingleton always returns
	 * it.
	 */
	private static final LoginInfo sSingleton = new LoginInfo();
	private LoginInfo() {}
	
	/**
	 * Loads the saved session. The fields other than the authorized flag are only overwritten when
	 * the stored flag is true; otherwise they keep their current values. saveLocalLoginInfo
	 * removes the password key, so after a save the password read here is null.
	 */
	public void readLocalLoginInfo() {
		Context c = GlobalContextHelper.getContext();
		SharedPreferences history = c.getSharedPreferences(LoginInfo.LOCAL_LOGIN_INFO_FILE_NAME, 0);
		setAuthorized(history.getBoolean(LoginInfo.AUTHORIZED, false) );
		if (isAuthorized()) {
			setId(history.getInt(LoginInfo.USERID, 0) );
			setToken(history.getString(LoginInfo.TOKEN, null) );
			setTokenSecret(history.getString(LoginInfo.TOKENSECRET, null) );
			setAccount(history.getString(LoginInfo.ACCOUNT, null) );
			setPassword(history.getString(LoginInfo.PASSWORD, null) );
			// The account type is stored as an enum ordinal: a stored 0 gives Unknow, and
			// reordering AccountType changes what earlier saved values mean.
			setAccoutType(AccountType.values()[history.getInt(LoginInfo.ACCOUNT_TYPE, 0)]);
		}
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE. The password is removed instead of written, and commit
	 * writes synchronously before returning.
	 */
	public void saveLocalLoginInfo() {
		Context c = GlobalContextHelper.getContext();
		SharedPreferences history = c.getSharedPreferences(LoginInfo.LOCAL_LOGIN_INFO_FILE_NAME, 0);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.USERID, getId());
		ed.putString(LoginInfo.TOKEN, getToken());
		ed.putString(LoginInfo.TOKENSECRET, getTokenSecret());
		ed.putString(LoginInfo.ACCOUNT, getAccount());
		ed.remove(LoginInfo.PASSWORD);
		ed.putInt(LoginInfo.ACCOUNT_TYPE, getAccoutType().ordinal());
		ed.putBoolean(LoginInfo.AUTHORIZED, isAuthorized());
		ed.commit();
	}
	
	public void login(final Context context, String account, String pass, String countryCode, AccountType type) {
		
		if(isValid()) {
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfo);
			return ;
		}
		
		// The listener records Normal as the login type, but mLoginType changes only when the
		// network call reports success.
		LoginListener l = new LoginListener(LoginType.Normal);
		AsyncTask task=NetworkEngine.getSingleton().login(context, account, pass, countryCode, type, l);
		// Each new call replaces the previous reference, so cancelAllLoginAndRegister can reach
		// only the latest task.
		onGoingNetWorkTask=new WeakReference<AsyncTask>(task);
	}
	
	/**
	 * Turns Facebook dialog callbacks into the same broadcasts the network flow uses. onCancel
	 * sends LoginInfo without changing any state, so receivers must check isValid to tell a cancel
	 * from a success.
	 */
	private class FacebookLoginTask extends FacebookInfo.MyDialogListener {
		private Context context;
		public FacebookLoginTask(Context context) {
			super();
			this.context = context;
		}
		@Override
		public void onFacebookError(FacebookError e) {
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfoError, new ERROR_CODE.ErrorInfo(-10000, e.toString()));
		}
		@Override
		public void onError(DialogError dialog_error) {
			// A dialog error clears the Facebook cache before reporting, while a Facebook error
			// reports without clearing it.
			FacebookInfo.getSingleton().clearCache();
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfoError, new ERROR_CODE.ErrorInfo(-10000, dialog_error.toString()));
		}
		@Override
		public void onCancel() {
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfo);
		}
		@Override
		public void onComplete(String token, long expries) {
			if(LogUtility.isEnable()) {
				LogUtility.trace("facebookLogin access token received: "+(token != null));
			}
			if(LogUtility.isEnable()) {
				LogUtility.trace("facebookLogin access expries: "+expries);
			}
			// The expiry is passed on as a decimal string and the code as an empty string. A null
			// token is only logged, so no broadcast follows in that case.
			String toke = token;
			String expires_n = "" + expries;
			String code = "";
			if(token==null) {
				LogUtility.error("facebook login failed because token is null.");
			} else {
				AsyncTask task=NetworkEngine.getSingleton()
						.loginFacebook(context, toke, expires_n, 
								code,"", "", "0", 
								new LoginListener(LoginType.Facebook));
				onGoingNetWorkTask=new WeakReference<AsyncTask>(task);
			}
		}
	}
	public void facebookLogin(Activity context) {
		if(isValid()) {
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfo);
			return ;
		}
		// Needs an Activity because authorize shows the Facebook dialog; FacebookLoginTask then
		// continues into loginFacebook.
		FacebookInfo.getSingleton().getFacebook().authorize(context, AVC.FACEBOOK_PERMISSIONS, new FacebookLoginTask(context));
	}
	public void register(final Context context, String mobile_number, String password, String ver_token, 
			String nick_name, String countryCode) {
		
		if(isValid()) {
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfo);
			return ;
		}
		// Registration always uses PhoneNumber as the account type, whatever the caller's intent.
		AccountType at = AccountType.PhoneNumber;

		AsyncTask task=NetworkEngine.getSingleton().register(context, mobile_number, password, 
				at, ver_token, nick_name, countryCode, new LoginListener(LoginType.Register));
		onGoingNetWorkTask=new WeakReference<AsyncTask>(task);
	}
	
	/**
	 * Captures the login type when created, so the stored result records which flow succeeded.
	 */
	private class LoginListener implements NetworkEngine.LoginListener {
		private LoginType loginType;
		
		public LoginListener(LoginType type) {
			super();
			loginType = type;
		}

		@Override
		public void onLoginSuccess (String account, String password, AccountType accout_type, int id, String token, String token_secret, boolean isRegister ) {
			
			// Every field, including the authorized flag, is set before the broadcast, so
			// receivers already see the complete session. Nothing is saved to SharedPreferences
			// here.
			LoginInfo.this.setLoginType(loginType);
			LoginInfo.this.setId(id);
			LoginInfo.this.setToken(token);
			LoginInfo.this.setTokenSecret(token_secret);
			LoginInfo.this.setAuthorized(true);
			LoginInfo.this.setAccount(account);
			LoginInfo.this.setPassword(password);
			LoginInfo.this.setAccoutType(accout_type);
			LoginInfo.this.setRegister(isRegister);
			
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfo);
			
		}
		@Override
		public void onLoginFailed(ERROR_CODE.ErrorInfo errorInfo) {
			// A failure resets only the login type; id, token and the authorized flag keep their
			// earlier values.
			LoginInfo.this.setLoginType(LoginType.Unknow);
			BroadcastCenter.getInstance().send(BroadcastId.LoginInfoError, errorInfo);
		}
	
	}

	public boolean isMyId(int senderId) {
		return senderId == this.getId();
	}

	/**
	 * The token, token secret and password are left out of the text.
	 */
	@Override
	public String toString() {
		String retStr = "";
		retStr += "id: " + getId() + "; ";
		retStr += "account: " + getAccount() + "; ";
		retStr += "accoutType: " + getAccoutType() + "; ";
		retStr += "isAuthorized: " + isAuthorized() + "; ";
		retStr += "loginType: " + getLoginType() + "; ";
		
		return retStr;
	}
	
	public void cancelAllLoginAndRegister(){
		if(onGoingNetWorkTask!=null) {
			AsyncTask task=onGoingNetWorkTask.get();
			if(task!=null) {
				// cancel(false) does not interrupt a running doInBackground; AsyncTask then calls
				// onCancelled instead of onPostExecute.
				task.cancel(false);
			}
		}
		
	}
	
}
