/*
 * Reports a user in the context of a feed item by passing the feed id, user id, comment id and
 * type strings to NetworkEngine.reportUidForFeed. The raw JSON reply goes to an optional listener.
 * execute(listener) stores the listener before it starts the request, so the reply reaches that
 * listener through onFinish and onPostExecute.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class ReportUidForFeedTask {
	private Context context = null;
	private ITaskResultListener listener = null;
	private String feed_id;
	private String user_id;
	private String comment_id;
	private String type;
	
	public ReportUidForFeedTask(Context context, String feed_id, String user_id, String comment_id, String type) {
		this.context = context;
		this.feed_id = feed_id;
		this.user_id = user_id;
		this.comment_id = comment_id;
		this.type = type;
	}
	
	public DigiApplication getApp() {
		return ((DigiApplication)context.getApplicationContext());
	}
	
	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		// With no arguments this call resolves to the varargs overload with an empty array.
		// doInBackground reads the fields instead of these arguments.
		this.execute();
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().reportUidForFeed(feed_id, user_id, comment_id, type, new DigiJsonHttpResponseHandler() {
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
