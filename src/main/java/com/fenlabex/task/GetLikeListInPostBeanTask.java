/*
 * Fetches one page of users who liked a post and passes the JSON reply to a listener. The request
 * targets the original post when the given one is a retweet. It uses that post's newLikeUser or
 * oldLikeUser as the paging anchor, depending on type.
 */
package com.fenlabex.task;

import android.os.Handler;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.activity.DigiBaseActivity;

public class GetLikeListInPostBeanTask {
    
    /**
     * Page size sent with every like-list request, in both directions.
     */
    private static final int GET_LIKE_LIST_PER_SIZE = 10;

	private DigiBaseActivity view = null;
    private PostBean postBean;
    private int type = 2;
    private ITaskResultListener listener = null;
    
    Handler getLikeListHandler;

	public GetLikeListInPostBeanTask(DigiBaseActivity view, PostBean pb, int type,
			Handler handler) {
		this.view = view;
		this.postBean = pb;
        this.type = type;
        this.getLikeListHandler = handler;
	}
	
	/**
	 * Resolves the post whose likes are listed: the retweet's retweeted_status when present,
	 * otherwise the post itself. Both request branches call this, so the likes of a retweet are
	 * read from the original post.
	 */
	public PostBean getPost() {
		return postBean.retweeted_status == null ? postBean : postBean.retweeted_status;
	}

    public void execute(ITaskResultListener listener) {
        this.listener = listener;
        doInBackground();
    }
    
	protected void doInBackground(String... params) {
        
	    // Type 1 anchors on newLikeUser; any other value, including the default 2, anchors on
	    // oldLikeUser. The type itself is also forwarded to the server.
	    if (type == 1) {  // get new like
            NetworkEngine.getSingleton().GetLikeList(getPost().id,
                    GET_LIKE_LIST_PER_SIZE, getPost().newLikeUser, type, new DigiJsonHttpResponseHandler() {
                        @Override
                        public void onFinish(FastJSONObject content) {
                            onPostExecute(content);
                        }
                    });
        } else {          // get old like
            NetworkEngine.getSingleton().GetLikeList(getPost().id,
                    GET_LIKE_LIST_PER_SIZE, getPost().oldLikeUser, type, new DigiJsonHttpResponseHandler() {
                        @Override
                        public void onFinish(FastJSONObject content) {
                            onPostExecute(content);
                        }
                    });
        }
	}

	protected void onPostExecute(FastJSONObject result) {
		if (listener != null)
			listener.onResult(result);
	}
}
