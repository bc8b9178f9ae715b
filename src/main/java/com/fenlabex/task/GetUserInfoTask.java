/*
 * Requests the user's info through the network engine. When the response handler finishes, it
 * dismisses the progress UI and either stores the info or shows the error. No background thread is
 * used here: execute calls doInBackground directly, and the result arrives through the handler
 * callback. Unless update-only mode is set, a successful load restarts the UI at the main frame.
 */
package com.fenlabex.task;

import android.app.Dialog;
import android.content.Intent;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.ui.DigiBaseActivity;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.NewMainFrameActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.login.Register;

public class GetUserInfoTask {
	private DigiBaseActivity view = null;
	
	private Dialog progressDlg = null;

	private boolean isUpdateDataOnly = false;
	
	public GetUserInfoTask( DigiBaseActivity _view, Dialog _progressDlg ) {
		view = _view;
		progressDlg = _progressDlg;
	}

	public void setIsUpdateDataOnly(boolean isUpdateDataOnly) {
		this.isUpdateDataOnly = isUpdateDataOnly;
	}
	
	/**
	 * The dialog reference is cleared after dismissal, so repeated calls only hide the title
	 * progress icon.
	 */
	private void removeProgressDlg() {
		if ( progressDlg != null ) {
			try {
				progressDlg.dismiss();
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
			}
			progressDlg = null;
		}

		view.hideTitleProgressIcon();
	}

	public void execute( String... info ) {
		doInBackground( info );	
	}
	
	protected void doInBackground( String... info ) {

		// info must hold at least one element, and only the first one is passed on.
		NetworkEngineImpl.getSingleton().getUserInfo( info[0], new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish( FastJSONObject content ) {
				GetUserInfoTask.this.onPostExecute( content );
			}
		} );
	
	}

	protected void onPostExecute( FastJSONObject result) {

		removeProgressDlg();
		if ( result != null && !ERROR_CODE.hasSystemErrorCode( result ) ) {

			MyUserInfo user = MyUserInfo.getSingleton();
			user.setJson( result );
			// The response is cached only when a login id is set, that is, when it is not zero.
			if (LoginInfo.getSingleton().getId() != 0) {
				DataHelper.insertMyUserCache(result.toString());
			}

			if (!isUpdateDataOnly) {
				view.enableFinishLeftAnim(false);
				// All activities are closed before the main frame starts, so it becomes the only
				// screen.
				view.getApp().killallActivity();
				Intent it = new Intent(view, NewMainFrameActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				view.startActivity(it);
			}
		} else {
			try {
				// No alert is shown for error code 10010; if reading the error throws, the user is
				// sent to the registration screen instead.
				if( result == null || !result.has("error_code") || !result.getString("error_code").equals("10010") ) {
					DialogBuilder.alert( view, ERROR_CODE.getSystemErrorMsg( view , result ), view.getString( R.string.app_tip ) );
				}
			} catch (Throwable e) {				
				e.printStackTrace();
				
				Intent it = new Intent(view, Register.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				view.startActivity(it);
			}			
			
		}

	}
}
