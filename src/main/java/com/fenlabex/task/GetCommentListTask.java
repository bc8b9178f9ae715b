/*
 * Requests one page of comments for a feed item through the shared NetworkEngine and hands the
 * JSON reply to a listener. A caller builds the task with the item id, page size and cursor, then
 * calls execute(listener). The response callback routes the reply through onPostExecute, which
 * drops it when no listener was set.
 */
package com.fenlabex.task;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.activity.DigiBaseActivity;

public class GetCommentListTask {

	private DigiBaseActivity view = null;
	private String id;
	private int count = 20;
	private String prev_cursor = "0";
	private ITaskResultListener listener = null;

	public GetCommentListTask(DigiBaseActivity _view, String id,
			int count, String prev_cursor) {
		view = _view;
		this.id = id;
		// A count of zero or below keeps the default of 20, so a count of 0 or -5 still asks for
		// 20 comments.
		this.count = count <= 0 ? this.count : count;
		this.prev_cursor = prev_cursor;
	}

    public void execute(ITaskResultListener listener) {
        this.listener = listener;

        execute();
    }

    public void execute(String... info) {
        doInBackground(info);
    }
    
	protected void doInBackground(String... params) {
		NetworkEngine.getSingleton().getFeedComments(id, "" + count,
				prev_cursor, new DigiJsonHttpResponseHandler() {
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
