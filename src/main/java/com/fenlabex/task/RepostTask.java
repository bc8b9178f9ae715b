/*
 * Reposts a feed item and passes the item id, status text, share_digi flag, fb token, tw token and
 * secret, and share type to NetworkEngine.shareFeedForFBTW. The listener stored by
 * execute(listener) receives the raw JSON reply unchanged. If no listener was given, nothing is
 * told of the outcome.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class RepostTask {
	private Context ctx = null;
	private ITaskResultListener listener = null;

	private String status;
	private String id;
	private String share_digi;
	private String fb_token;
	private String tw_token;
	private String tw_secret;
	private String share_type;
	
	public RepostTask(Context ctx, String id, String status, String share_digi, String fb_token, String tw_token, String tw_secret, String share_type) {
		this.ctx = ctx;
		this.id = id;
		this.status = status;
		this.share_digi = share_digi;
		this.fb_token = fb_token;
		this.tw_token = tw_token;
		this.tw_secret = tw_secret;
		this.share_type = share_type;
	}
	
	public DigiApplication getApp() {
		return ((DigiApplication)ctx.getApplicationContext());
	}
	
	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		this.execute();
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	/**
	 * params is unused. Every value comes from the constructor, so the request is fixed once the
	 * task is built and cannot be changed per call.
	 */
	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().shareFeedForFBTW(id, status, share_digi, fb_token, tw_token, tw_secret, share_type, new DigiJsonHttpResponseHandler() {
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
