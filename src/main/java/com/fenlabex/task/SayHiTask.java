/*
 * Sends a greeting through the network engine and gives the user feedback: an alert for a missing
 * or error response, otherwise a toast chosen by the status field. Afterwards the listener, if
 * set, always receives the result, even when it is null.
 */
package com.fenlabex.task;

import android.app.Activity;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

public class SayHiTask{
	
	private Activity activity = null;
	private ITaskResultListener listener = null;
	
	private String fromType = "";
	
	private String id;
	private String txt;

	public SayHiTask( Activity _activity, String _id, String _txt ,String _from) {
		activity = _activity;
		id = _id;
		txt = _txt;
		fromType=_from;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) activity.getApplicationContext();
	}



	public void execute( String... info ) {
		doInBackground( info );	
	}
	
	public void execute( ITaskResultListener listener ) {
		this.listener = listener;
		// The no-argument call resolves to the varargs execute, and its arguments are ignored.
		this.execute();
	}
	
	protected void doInBackground( String... params ) {
			NetworkEngineImpl.getSingleton().sayHi( id, txt, fromType, new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish( FastJSONObject content ) {
					SayHiTask.this.onPostExecute( content );
				}
			} );    	
	}

	protected void onPostExecute( FastJSONObject result) {

		if ( result == null || ERROR_CODE.hasSystemErrorCode(result) ) {
			DialogBuilder.alert( activity, ERROR_CODE.getSystemErrorMsg( activity , result ), activity.getString( R.string.app_tip ) );
		} else {
			try {
				// Only the exact string "true" counts as done and any other status shows the
				// failure toast; an exception while reading the status is swallowed, so no toast
				// appears.
				if ( result.getString("status").equals("true") ) {
					DialogBuilder.showToast( R.string.common_done );
				} else {
					DialogBuilder.showToast( R.string.doing_fail );
				}
			} catch ( Throwable e ) {
			}
		}
		if ( listener != null ) {
			listener.onResult( result );
		}
	}

}
