/*
 * Registers a phone-number account through the network engine and, when the response arrives,
 * stores the returned credentials and reports the outcome. A successful response with a user id
 * fills the login singleton with the id, tokens, account and password and marks it authorized
 * before any listener sees the result. On success it tells the application the login succeeded and
 * reports true; on failure it shows an alert, dismisses the progress dialog and reports false.
 */
package com.fenlabex.task;

import android.app.Dialog;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.service.WebLog;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

public class RegisterMobileTask {
	private DigiBaseActivity view = null;
	
	private String mobile_number; 
	
	private String password; 
	
	private String verifier; 
	
	private String nickname; 
	
	private String countryCode; 
	
	private Dialog progressDlg = null;
	
	private ITaskSimpleResultListener listener = null;

	public RegisterMobileTask( DigiBaseActivity _view, String _mobile_number, String _password, String _verifier, String _nickname, String _countryCode, Dialog progressDlg) {
		view = _view;
		
		mobile_number = _mobile_number; 
		
		password = _password; 
		
		verifier = _verifier; 
		
		nickname = _nickname; 
		
		countryCode = _countryCode;

		this.progressDlg = progressDlg;
	}
	
	
	private void cancelProgressDlg() {
		if ( progressDlg != null ) {
			try {
				progressDlg.dismiss();
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}
	
	public void execute( ITaskSimpleResultListener listener ) {
		this.listener = listener;
		this.execute();
	}
	
	public void execute( String... info ) {
		doInBackground( info );	
	}
	
	protected void doInBackground( String... info ) {

			NetworkEngine net = NetworkEngineImpl.getSingleton();
			net.register( mobile_number, password, LoginInfo.AccountType.PhoneNumber, verifier, nickname, countryCode, new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish( FastJSONObject content ) {
					FastJSONObject obj = content;
					// The credential update runs inside the response callback, before
					// onPostExecute, so the login state is already set when loginSuccess is
					// called.
					if ( content != null && ! ERROR_CODE.hasSystemErrorCode( content )) {
						// Without user_id the login info is left unchanged, but the contact list
						// is still reloaded on a non-error response.
						if( obj.has("user_id") ){
							LoginInfo info = LoginInfo.getSingleton();
							info.setId( obj.optInt("user_id") );

							// A missing token becomes an empty string.
							info.setToken( obj.optString( "oauth_token", "" ) );
							info.setTokenSecret( obj.optString( "oauth_token_secret" ) );
							info.setAccount(RegisterMobileTask.this.mobile_number);
							info.setPassword(RegisterMobileTask.this.password);
							info.setAccoutType(LoginInfo.AccountType.PhoneNumber);
							info.setAuthorized( true );
						}
						ContactFriendInfoManager.getSingleton().loadNewest();
					}
					
					RegisterMobileTask.this.onPostExecute( obj );
				}
			} );
		
	}

	protected void onPostExecute( FastJSONObject result) {

		if ( result != null && !ERROR_CODE.hasSystemErrorCode( result ) ) {
			DigiApplication app = (DigiApplication) view.getApplication();
			// The progress dialog stays open on success; only the failure branch dismisses it.
			app.loginSuccess( true );
			if( view.getApp().isFirstDownLoadForLogin() ){
				WebLog.getSingleton().firstLoginWithNormal();
				view.getApp().setIsFirstDownLoadForLogin(true);
			}

			// The listener is optional; without one, the outcome shows only in the application
			// state.
			if ( listener != null )
				listener.onResult( true );
		} else {
			
			DialogBuilder.alert( view, ERROR_CODE.getSystemErrorMsg( view , result ), view.getString( R.string.regbymoile_reg_title ) );
			cancelProgressDlg();
			if ( listener != null ){
				listener.onResult( false );
				
			}
		}

	}

}
