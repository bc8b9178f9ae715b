/*
 * Sends a feed id and type to NetworkEngine.UpdateStateNum. It then copies the play count from the
 * reply into the PostBean that SocialManager holds for that feed, and passes the reply to the
 * listener stored by execute(listener).
 */
package com.fenlabex.task;

import android.content.Context;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;

public class UpdateStateNum {
	private Context context = null;
	private ITaskResultListener listener = null;
	String feed_id;
	String type;

	public UpdateStateNum(Context context, String feed_id, String type) {
		this.context = context;
		this.feed_id = feed_id;
		this.type = type;
	}

	public DigiApplication getApp() {
		return ((DigiApplication) context.getApplicationContext());
	}

	public void execute(ITaskResultListener listener) {
		this.listener = listener;
		this.execute();
	}

	public void execute(String... info) {
		this.doInBackground(info);
	}

	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().UpdateStateNum(feed_id, type, new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject content) {
				onPostExecute(content);
			}
		});
	}

	/**
	 * A null result or a non-numeric play_num throws, the error is logged, and the listener is
	 * still called with the same result. If the post is not found, the early return below exits
	 * the method and the listener is not called.
	 */
	protected void onPostExecute(final FastJSONObject result) {
		try {
			int feed_id = result.getIntValue("feed_id");
			String play_num = result.getString("play_num");
			PostBean pb = SocialManager.getInstance().getPost("" + feed_id);

			if (pb == null)
				return;

			// For a repost the count goes onto the embedded original post, not the repost. For
			// example, feed_id 42 looks up getPost("42") and updates whichever of the two applies.
			if (pb.retweeted_status == null) {
				pb.play_num = Integer.valueOf(play_num);
			} else {
				pb.retweeted_status.play_num = Integer.valueOf(play_num);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (listener != null) {
			listener.onResult(result);
		}

	}
}
