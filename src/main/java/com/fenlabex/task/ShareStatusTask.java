/*
 * Sends a share-status update, made of a type string and a status string, through
 * NetworkEngine.updateShareStatus. The raw JSON reply goes to the listener stored by
 * execute(listener). Both fields start as empty strings, but the constructor always overwrites
 * them with its arguments, which may be null.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class ShareStatusTask {
	private Context ctx = null;
	private ITaskResultListener listener = null;
	String type = "";
	String status = "";
	
	public ShareStatusTask(Context ctx, String type, String status) {
		this.ctx = ctx;
		this.type = type;
		this.status = status;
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

	protected void doInBackground(String... params) {
		getApp();
		 
		// params is ignored. type and status come only from the constructor.
		NetworkEngine.getSingleton().updateShareStatus(type, status, new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	protected void onPostExecute(final FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
