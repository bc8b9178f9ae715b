/*
 * Follows or unfollows one user through the NetworkEngine singleton, chosen by an int type. The
 * JSON reply goes to the listener set by execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class FollowTask {
	
	private Context ctx = null;
	
	private ITaskResultListener listener = null;

    int type = 0;
	
	private String id;
	public FollowTask(final Context _ctx, final String _id, final int _type) {
		ctx = _ctx;
		id = _id;
        type = _type;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) ctx.getApplicationContext();
	}
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	/**
	 * Ignores its strings; id and type come from the constructor.
	 */
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
		DigiJsonHttpResponseHandler handler = new DigiJsonHttpResponseHandler(){
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}};
        // Only type 1 follows; every other value, including the default 0, unfollows. The same
        // handler serves both branches.
        if(type == 1){
            NetworkEngine.getSingleton().followUser(id, handler);
        }else {
            NetworkEngine.getSingleton().unFollowUser(id, handler);
        }
	}
	
	protected void onPostExecute(FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
	

}
