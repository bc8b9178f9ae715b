/*
 * Sends a report about a post through the shared NetworkEngine and passes the raw JSON reply,
 * which may be null, to an optional listener. execute(listener) stores the listener and then
 * starts the request. The handler's onFinish forwards the reply to onPostExecute, which hands it
 * on unchanged.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class ReportPostTask {
	private Context ctx = null;
	private ITaskResultListener listener = null;
	private String report;
	private String id;
	private String type;
	
	public ReportPostTask(Context ctx, String post_id, String report, String type) {
		this.ctx = ctx;
		this.id = post_id;
		this.report = report;
		this.type = type;
	}
	
	public DigiApplication getApp() {
		return ((DigiApplication)ctx.getApplicationContext());
	}
	
	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		this.execute();
	}

	/**
	 * Calling this directly never stores a listener, so the reply is dropped. The arguments are
	 * ignored because the request is built from the constructor fields.
	 */
	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().ReportPost(id, report, type, new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
