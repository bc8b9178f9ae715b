/*
 * Sends an add-friend request for one id and type through the NetworkEngine singleton, then hands
 * the JSON reply to an optional listener. Call execute(listener): it stores the listener before
 * the request is issued. The reply comes back through the anonymous handler into onPostExecute.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class AddFriendTask {

	
	private Context ctx = null;
	
	private ITaskResultListener listener = null;
	
	private String uid;

    /**
     * The "mobile" default is always replaced by the constructor, even when null is passed.
     */
    private String type="mobile";
	
	public AddFriendTask(final Context _ctx, final String _id, final String _type) {
		ctx = _ctx;
		uid = _id;
        type = _type;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) ctx.getApplicationContext();
	}
	
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
		final String feed_id = uid;
        NetworkEngine.getSingleton().addFriend(feed_id, type, new DigiJsonHttpResponseHandler(){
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
