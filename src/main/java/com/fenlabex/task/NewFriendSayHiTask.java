/*
 * Sends a greeting with the stored id, text and origin type through the network engine, then
 * passes the raw response, which may be null, to the listener when the handler finishes.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngineImpl;

public class NewFriendSayHiTask {
	
	private ITaskResultListener mListener = null;

	private String mId;
	private String mText;
	private String mFromType;

	public NewFriendSayHiTask( String _id, String _txt ,String fromType ) {
		mId = _id;
		mText = _txt;
		mFromType = fromType;
	}
	
	public void execute( ITaskResultListener listener ) {
		mListener = listener;
		// Calls the varargs execute with no arguments, and those arguments are ignored.
		this.execute();
	}
	
	public void execute( String... info ) {
		doInBackground( info );	
	}
	
	protected void doInBackground( String... params ) {

		NetworkEngineImpl.getSingleton().sayHi( mId, mText, mFromType, new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish( FastJSONObject content ) {
				NewFriendSayHiTask.this.onPostExecute( content );
			}
		} );    	

	}

	protected void onPostExecute( FastJSONObject result) {

		if ( mListener != null ) {
			mListener.onResult(result);
		}

	}
}
