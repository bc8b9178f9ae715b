/*
 * Loads a page of a user's feed and merges its posts into that UserBean's postList, keeping the
 * bean's prev and next cursors up to date. With flag true it requests posts after
 * postListNextCursor and inserts them at the front; with flag false it requests posts before
 * postListPrevCursor and appends them. The response handler runs setPostList on any non-null,
 * non-error reply before onPostExecute, which then reads the thereIsNothing state that setPostList
 * leaves behind. Only posts with a non-empty bmiddle_pic that userBean.binarySearch does not find
 * are added.
 */
package com.fenlabex.task;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;

public class GetPostListInUserBeanTask {
    
	private Context context = null;
    private ITaskResultListener listener = null;
    /**
     * True loads newer posts and inserts them at the front; false loads older ones and appends
     * them. It also decides whether thereIsNothing is reset.
     */
    Boolean flag = true;
    /**
     * Set by setPostList when a page adds no post; onPostExecute then hands the listener an empty
     * object instead of the reply.
     */
    boolean thereIsNothing = false;
    UserBean userBean;

	public GetPostListInUserBeanTask(Context _view, UserBean ub, Boolean flag, String count) {
		context = _view;
		userBean = ub;
		this.flag = flag;
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

    public void execute(ITaskResultListener listener) {
        this.listener = listener;
        execute();
    }
    
    public void execute(String... info) {
        doInBackground(info);
    }
    
	protected void doInBackground(String... params) {
        DigiJsonHttpResponseHandler handler = new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject content) {

                Log.d("postlistresult", String.valueOf(content));
                
                if (null != content) {
                    FastJSONObject result = content;
                    // results carrying a system error are not merged
                    if (!ERROR_CODE.hasSystemErrorCode(result)) {
                        setPostList(getApp(), result);
                    }
                }
                
                // Reached for null and error replies too, so the listener hears back on every
                // finished request.
                onPostExecute(content);
            }
        };

	    // With flag true the prev cursor is "0" and the next cursor comes from the bean; with flag
	    // false it is the reverse. Both requests ask for 20 posts.
	    if (flag) {
            NetworkEngine.getSingleton().getFeedListById("" + userBean.getId(), "0", userBean.postListNextCursor, 20, handler);
		} else {
            NetworkEngine.getSingleton().getFeedListById("" + userBean.getId(), userBean.postListPrevCursor, "0", 20, handler);
		}
	}

	protected void onPostExecute(FastJSONObject obj) {
	    if (listener != null) {
	        FastJSONObject result = obj;
            // When the last merge added nothing, the listener receives an empty FastJSONObject
            // rather than the raw reply; the flag is cleared only on forward loads.
            if (thereIsNothing) {
                if (flag) {
                    thereIsNothing = false;
                }
                
                result = new FastJSONObject();
            }
            
            listener.onResult(result);
	    }
			
	}

    public void setPostList(DigiApplication app, FastJSONObject jso) {
        try {
            if (jso.has("statuses")) {
                FastJSONArray jsoArray = jso
                        .getJSONArray("statuses");
                
                int real_count = 0;
                // i walks the reply array, while j counts front insertions so that newer posts
                // keep their server order at the head of postList. For example, three new posts
                // land at indexes 0, 1 and 2.
                for (int i = 0, j = 0;i < jsoArray.length(); i++) {
                    
                    // Each status is cached through SocialManager before filtering, so posts that
                    // are skipped are still cached.
                    PostBean pb = SocialManager.getInstance().addCachePost(jsoArray.getJSONObject(i));

                    // Posts whose bmiddle_pic is null or empty are skipped, and they neither move
                    // the cursors nor count toward real_count.
                    if(pb.bmiddle_pic != null) {
                        if(pb.bmiddle_pic.length() < 1)
                            continue;
                    } else 
                        continue;
                    // A post that binarySearch already finds in the bean is neither added nor
                    // counted, so a page of duplicates counts as empty.
                    if(!userBean.binarySearch(getApp(), pb)) {
                       
                        if (flag) {
                            userBean.postList.add(j++, pb);
                        } else {
                            userBean.postList.add(pb);
                        }

                        saveNextCursorPostId(pb.id);
                        
                        real_count++;
                    }
                    
                }
                
                // A real_count below 1 means nothing new was added, for example an empty statuses
                // array or one holding only duplicates.
                if (jsoArray == null || real_count < 1) {
                    thereIsNothing = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Widens the cursor range to cover postId: prev becomes the smallest id seen and next the
     * largest, with 0 meaning unset. For example, cursors 0/0 followed by ids 105 and then 103
     * give prev 103 and next 105. All three values must parse as int.
     */
    private void saveNextCursorPostId(String postId) {
        int id = Integer.valueOf(postId);
        int prevId = Integer.valueOf(userBean.postListPrevCursor);
        int nextId = Integer.valueOf(userBean.postListNextCursor);
        
        if ((id < prevId) || (prevId == 0)) {
            userBean.postListPrevCursor = postId;
        }
        if ((id > nextId) || (nextId == 0)) {
            userBean.postListNextCursor = postId;
        }
    }

}
