/*
 * Changes a user's blacklist state by sending the user id and the blocked value to
 * NetworkEngine.setBlackListUser. The raw JSON reply goes to the listener stored by
 * execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class UnBlockUserTask {
	private Context context = null;
	private ITaskResultListener listener = null;
	private String uid = "0";
	private int blocked = 0;
	public UnBlockUserTask(Context context, String uid, int blocked) {
		this.context = context;
		this.uid = uid;
		this.blocked = blocked;
	}
	
	public DigiApplication getApp() {
		return ((DigiApplication)context.getApplicationContext());
	}
	
	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		this.execute();
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... params) {
		// blocked is sent as its decimal string, so 0 becomes "0" and 1 becomes "1". params is
		// ignored.
		NetworkEngine.getSingleton().setBlackListUser(uid, ""+blocked, new DigiJsonHttpResponseHandler() {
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
