/*
 * Turns commenting on or off for one feed through NetworkEngine.enableComment. The JSON reply goes
 * to the listener given to execute(listener). Both constructors store the flag as a string.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class EnableCommentTask {

	
	private Context ctx = null;
	
	private ITaskResultListener listener = null;
	
	private String feed_id;

    private String enable_comment;
	
	public EnableCommentTask(final Context _ctx, final String feed_id, final String enable_comment) {
		ctx = _ctx;
		this.feed_id = feed_id;
        this.enable_comment = enable_comment;
	}

    /**
     * Maps true to "1" and false to "0". The string constructor passes its value through
     * unchanged, so its caller chooses the exact text that is sent.
     */
    public EnableCommentTask(final Context _ctx, final String feed_id, final boolean enable_comment) {
        ctx = _ctx;
        this.feed_id = feed_id;
        this.enable_comment = enable_comment ? "1" : "0";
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
        NetworkEngine.getSingleton().enableComment(feed_id, enable_comment, new DigiJsonHttpResponseHandler(){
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
