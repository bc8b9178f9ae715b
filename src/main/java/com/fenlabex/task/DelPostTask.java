/*
 * Deletes one feed on the server through NetworkEngine.deleteFeed, using the id given to the
 * constructor. The JSON reply goes to the listener stored by execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class DelPostTask {

	
	private Context context = null;
	
	private ITaskResultListener listener = null;
	
	private String delPostId;
	
	public DelPostTask(final Context _view, String delPostId) {
		context = _view;
		this.delPostId = delPostId;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}
	
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	/**
	 * The strings passed here are ignored. Calling this without setting a listener first means
	 * onPostExecute drops the reply.
	 */
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
		final String feed_id = delPostId;
        NetworkEngine.getSingleton().deleteFeed(feed_id, new DigiJsonHttpResponseHandler(){
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}});
	}
	
	protected void onPostExecute(FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
	

}
