/*
 * Asks NetworkEngine.checkNewComment about new comments for one id relative to prev_cursor. The
 * JSON reply is passed unchanged to the listener given to execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class CheckNewCommentTask {

	
	private Context ctx = null;
	
	private ITaskResultListener listener = null;
	
	private String id;
	private String prev_cursor;

	public CheckNewCommentTask(Context _ctx, String id, String prev_cursor) {
		ctx = _ctx;
		this.id = id;
		this.prev_cursor = prev_cursor;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) ctx.getApplicationContext();
	}
	
	
	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		execute();
	}
	
	/**
	 * Ignores its strings: id and prev_cursor come only from the constructor. If this is called
	 * without a prior execute(listener), onPostExecute finds no listener and drops the reply.
	 */
	public void execute(String... info) {
		doInBackground(info);
	}
	
	protected void doInBackground(String... params) {
        	NetworkEngine.getSingleton().checkNewComment(id, prev_cursor, new DigiJsonHttpResponseHandler(){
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
