/*
 * Loads the details of a single post by id through NetworkEngine.GetStatusInfo and forwards the
 * JSON reply to the listener set by execute(listener). The context is kept only to reach the
 * application object, and onPostExecute drops the reply when no listener is registered.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class GetPostDetailTask {

	private Context ctx = null;
	private String id;
	private ITaskResultListener listener = null;

	public GetPostDetailTask(Context _ctx, String _id) {
		ctx = _ctx;
		id = _id;
	}

	/**
	 * Casts the application context, so the app's Application class must be a DigiApplication or
	 * this throws ClassCastException.
	 */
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
		getApp();

		NetworkEngine.getSingleton().GetStatusInfo(id,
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
