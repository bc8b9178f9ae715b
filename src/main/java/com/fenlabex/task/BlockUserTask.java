/*
 * Sends a block-user request for one id with an integer type through the NetworkEngine singleton.
 * The JSON reply goes to the optional listener set by execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class BlockUserTask {

	
	private Context context = null;
	
	private ITaskResultListener listener = null;
	
	/**
	 * Both defaults are overwritten by the constructor, which takes the id in a parameter named
	 * delPostId.
	 */
	private String uid  = "0";
    private int type = 0;

	public BlockUserTask(final Context _view,String delPostId,  int type) {
		context = _view;
		uid = delPostId;
        this.type = type;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}
	
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	/**
	 * The strings passed here are ignored; the request uses only the constructor values. Unless a
	 * listener was set first, the reply is discarded.
	 */
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
		final String feed_id = uid;
        NetworkEngine.getSingleton().setBlockUser(feed_id,type,  new DigiJsonHttpResponseHandler(){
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
