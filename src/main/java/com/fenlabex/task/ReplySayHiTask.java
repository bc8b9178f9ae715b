/*
 * Replies to a say-hi from a user and forwards the JSON reply from NetworkEngine.replySayHi to the
 * listener set by execute. The activity is held only for getApp, which casts its application
 * context to DigiApplication. The request itself uses just uid, type and fromType.
 */
package com.fenlabex.task;

import android.app.Activity;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.DigiApplication;

public class ReplySayHiTask {

	private Activity activity = null;
    private String uid;
    private String type;
    private String fromType;
    private ITaskResultListener listener = null;

	public ReplySayHiTask(Activity activity, String uid, String type, String fromType) {
		this.activity = activity;
		this.uid = uid;
        this.type = type;
        this.fromType = fromType;
	}

	public DigiApplication getApp() {
		return (DigiApplication) activity.getApplicationContext();
	}

    public void execute(ITaskResultListener listener) {
        this.listener = listener;

        execute();
    }

    public void execute(String... info) {
        doInBackground(info);
    }
    
	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().replySayHi(uid, type, fromType,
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
