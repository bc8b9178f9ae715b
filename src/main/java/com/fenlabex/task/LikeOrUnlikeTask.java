/*
 * Sends a like or unlike for a feed item, with optional social tokens, and on success updates
 * every cached copy of the post's like state before notifying the listener. The response callback
 * parses like, feed_id, status and like_num, and calls SocialManager only when status is true.
 * onPostExecute then either shows an error dialog or passes the reply on, so the listener never
 * receives null or error replies.
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;

public class LikeOrUnlikeTask {

    private Context view = null;
    private String id = "";
    private String action = "";
    private String fb_token = "";
    private String tw_token = "";
    private String tw_secret = "";

	private ITaskResultListener listener = null;

    public LikeOrUnlikeTask(Context _view, String id, String action,
            String fb_token, String tw_token, String tw_secret) {
        view = _view;
        this.id = id;

        this.action = action;
        this.fb_token = fb_token;
        this.tw_token = tw_token;
        this.tw_secret = tw_secret;
    }

	public void execute(ITaskResultListener listener) {
		this.listener = listener;

		execute();
	}

	public void execute(String... info) {
		doInBackground(info);
	}
    
	protected void doInBackground(String... params) {
	    
		NetworkEngine.getSingleton().likeFeed(id, action, fb_token, tw_token,
				tw_secret, new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
					    
						FastJSONObject result = content;
						// A null reply throws on the first lookup and is caught here, so it still
						// reaches onPostExecute, which shows the error dialog.
						try {
						    
						    // Defaults used when a key is absent: feed id 0, like 0, an empty
						    // like_num and status false.
						    int id = 0;
						    int like = 0;
						    String like_num = "";
						    boolean status = false;
						    if (result.has("like"))
						        like = result.getIntValue("like");
						    if (result.has("feed_id"))
						        id = result.getIntValue("feed_id");
						    if (result.has("status"))
						        status = result.getBoolean("status");
						    if (result.has("like_num"))
						        like_num = result.getString("like_num");
						    // Only a true status applies the change, and feed_id is turned back
						    // into a string to serve as the post key.
						    if (status) {
						        SocialManager.getInstance().updateAllPostLikeStatus("" + id,
						                like, like_num);
	                        }
						} catch (Throwable e) {
						    e.printStackTrace();
						}
						onPostExecute(result);
					}
				});
	}

	protected void onPostExecute(FastJSONObject result) {
		// Null or system-error replies raise an alert built from the context's strings and are not
		// forwarded to the listener.
		if (null == result || ERROR_CODE.hasSystemErrorCode(result)) {
			DialogBuilder.alert(view, ERROR_CODE.getSystemErrorMsg(view, result),
					view.getString(R.string.app_tip));
		} else {
			if (listener != null)
				listener.onResult(result);
		}
	}
}
