/*
 * Sends a mute setting for one feed item and hands the JSON reply to the listener given to
 * execute, unchanged and even when it is an error. The reply passes through onPostExecute, which
 * drops it if no listener is set. getApp casts the context's application to DigiApplication.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class MutePostTask {

	private Context ctx = null;
	private String feed_id;
	private String mute;
	private ITaskResultListener listener = null;

	public MutePostTask(Context _ctx, String feed_id, String mute) {
		ctx = _ctx;
		this.feed_id = feed_id;
		this.mute = mute;
	}

	public DigiApplication getApp() {
		return (DigiApplication) ctx.getApplicationContext();
	}

	public void execute(ITaskResultListener listener) {
		this.listener = listener;

		execute();
	}

	public void execute(String... info) {
		doInBackground(info);
	}

	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().mutePost(feed_id, mute,
				new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
						onPostExecute(content);
					}
				});
	}

	protected void onPostExecute(FastJSONObject result) {
		if (listener != null)
			listener.onResult(result);
	}
}
