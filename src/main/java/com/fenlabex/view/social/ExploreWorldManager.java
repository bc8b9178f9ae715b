package com.fenlabex.view.social;

import android.content.Intent;
import android.content.res.Resources;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.constant.Constant;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads hot posts into SocialManager's shared hotWorldList and tells listeners through an
 * EXPLORE_WORLD_LOAD_FINISHED broadcast. A request asks the network engine for a list, and
 * parseFilterData refills the list from the "statuses" array, keeping only posts with a middle
 * picture. It then queues user lookups, which send a second broadcast when done. isLoading stops a
 * forced load from starting while a request is pending.
 */
public class ExploreWorldManager <T extends DigiBaseActivity> {
	// 局部变量
	private T context;

	public ArrayList<PostBean> hotWorldList;

	private Boolean isLoading = false;
	private Boolean isEnd     = false;
	private boolean isSuccess = true;
	private String  error_msg = "";
	private int     type      = 6;
	
	public ExploreWorldManager(T context) {
		this.context = context;

		// The list is SocialManager's own, so every manager and the fragment's adapter see the
		// same posts.
		this.hotWorldList = SocialManager.getInstance().hotWorldList;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	public void loadNew() {
		// The identity check works because autoboxed false is the cached Boolean.FALSE. Unlike
		// forceLoadNew, this path does not set isLoading before requesting.
		if(isLoading==Boolean.FALSE) {
			if(hotWorldList.size()>0) {
				feedbackUI();

			}else {
				this.type = 6;
				onStartLoading();
			}
		}
	}
	
	public void forceLoadNew() {
		if(isLoading==Boolean.FALSE) {
			this.isLoading = Boolean.TRUE;
			this.type = 9;
			onStartLoading();
		}
	}
	
	public Boolean isOnLoaded() {
		if(hotWorldList.size()>0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	private void resetVar() {
		// Clears the last error before a new request so its broadcast does not report a stale
		// failure.
		if(isSuccess==Boolean.FALSE) {
			isSuccess = Boolean.TRUE;
			error_msg = "";
		}
	}
	
	private void onStartLoading () {
		resetVar();

		NetworkEngineImpl.getSingleton().getHotPostList(20, "1", new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject r) {
				parseFilterData(r);
			}
		});
	}

	
	private void parseFilterData(FastJSONObject r) {
		// A null reply or a system error code marks failure with a message from ERROR_CODE; the
		// list is left as it was.
		if(r==null || ERROR_CODE.hasSystemErrorCode(r)) {
			isSuccess = Boolean.FALSE;
			error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), r);
		}else {
            try {
				if(r.has("statuses")){
					FastJSONArray postList = r.getJSONArray("statuses");

					// The list is cleared only when "statuses" is present, so a reply without it
					// keeps the old posts.
					hotWorldList.clear();
					initHotCommList(postList);
				}
			}catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// Runs after both success and failure, so isLoading always drops and listeners always hear
		// back.
		isLoading = Boolean.FALSE;
		feedbackUI();
	}

	public void initHotCommList(String jsoStr, String type) {
		try {
			// Null or empty text is ignored; parse errors are printed and swallowed.
			if(jsoStr !=null 
					&& !jsoStr.equals("")) {
				FastJSONArray postList = JSON.parseArray(jsoStr);
				initHotCommList(postList);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	public void initHotCommList(FastJSONArray pList) {
		try {
			if(pList ==null 
					|| pList.length()==0) {
				// An empty page sets isEnd, and nothing shown clears it again.
				isEnd  = Boolean.TRUE;
			} else {
				SocialManager dbSM = SocialManager.getInstance();
				int count = pList.length();
				for(int i=0; i<count; i++) {
					FastJSONObject post = pList.getJSONObject(i);
					// Each post is cached through SocialManager even when it is left out of the
					// list.
					PostBean pb = dbSM.addCachePost(post);
					// only posts with a middle-size picture are listed
					if (pb.bmiddle_pic != null && pb.bmiddle_pic.length() >= 1) {
						hotWorldList.add(pb);
					}
				}
				// Queues user lookups whose result sends one more broadcast after
				// parseFilterData's own.
				this.batchRequestUidsQueue();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void removeHotCommList(String post_id) {
		if(Utils.isEmpty(post_id)) 
			return;
		Iterator<PostBean> it = hotWorldList.iterator();
		while (it.hasNext()) {
			PostBean bean = it.next();
			if (post_id.equals(bean.id)) {
				// Removing through the list breaks the iterator, so the loop stops right away;
				// only the first post with that id is removed.
				hotWorldList.remove(bean);
				break;
			}
		}
	}
	
	public void batchRequestUidsQueue() {
		UserInfoManager.getSingleton().batchRequestUidsQueue(new ITaskResultListener(){
			@Override
			public void onResult(FastJSONObject arg0) {
				feedbackUI();
			}
		});
	}
	
	private void feedbackUI() {
		Intent feedback = new Intent(Constant.SocialBroastFlag.EXPLORE_WORLD_LOAD_FINISHED.name());
		// The type extra is always 6; the fragment reads only isSuccess and error_msg.
		feedback.putExtra("type",      6);
		feedback.putExtra("isEnd",     isEnd);
		feedback.putExtra("isSuccess", isSuccess);
		feedback.putExtra("error_msg", error_msg);
		context.sendBroadcast(feedback);
	}
	
	public boolean isOnLoading() {
		return isLoading;
	}
}
