/*
 * Deletes one comment of one feed through NetworkEngine.deleteComment. The JSON reply goes to the
 * listener registered by execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class DelCommentTask {

	
	private Context context = null;
	
	private ITaskResultListener listener = null;
	/**
	 * Unlike the other fields, these two are package-private. They are read only when the request
	 * is sent, so changes made before execute take effect.
	 */
	String feed_id;
	String comment_id;
	
	public DelCommentTask(final Context _view, String feed_id, String comment_id) {
		context = _view;
		this.feed_id = feed_id;
		this.comment_id = comment_id;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}
	
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	/**
	 * The strings passed here are ignored. Without a listener set beforehand, the reply is
	 * discarded.
	 */
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().deleteComment(feed_id, comment_id, new DigiJsonHttpResponseHandler(){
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
