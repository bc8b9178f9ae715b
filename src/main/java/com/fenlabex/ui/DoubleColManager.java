/*
 * Loads paged post lists for a DoubleColListActivity into SocialManager's hotCommList, keeping
 * only posts that have a bmiddle_pic. PAGE is the next page to request and is post-incremented
 * with each request for 20 posts. loadNew and forceLoadNew reset it to 1, and loadNew serves the
 * memory cache, keyed by flag and list title, as if page 1 had been fetched. parseFilterData
 * handles every response, replacing the list on fresh loads and appending otherwise. It then
 * reports status flags to the activity, and reports again after the batched user-info request.
 */
package com.fenlabex.ui;

import android.content.res.Resources;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.activity.DoubleColListActivity;
import com.fenlabex.view.social.FeedbackUI;

import java.util.ArrayList;

public class DoubleColManager<T extends DoubleColListActivity> implements Manger {
	
	/**
	 * Per instance; holds the next page number to request.
	 */
	private int PAGE = 1;
    
    private T context;
    private FeedbackUI feedbackUI;
    private int sub_type;
    private Bundle bundle;
    /**
     * Load mode: 6 from loadNew, 9 from forceLoadNew, 7 from loadMore.
     */
    private int type;
	private boolean isLoading = false;
	private boolean isEnd = false;
	private boolean isEmpty = false;
	private boolean isHideAll = false;
	private boolean isSuccess = true;
	private String error_msg = "";
	
	private ArrayList<PostBean> hotCommList;
	
	public DoubleColManager(final T context, int sub_type, Bundle bundle) {
        this.context = context;
        this.feedbackUI = context;
        this.sub_type = sub_type;
        this.bundle = bundle;
        this.hotCommList = SocialManager.getInstance().hotCommList;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	@Override
    public void loadNew() {
		if (!isLoading) {
			isLoading = true;
			type = 6;
			// The page is reset before the cache is checked.
			PAGE = 1;
			
			FastJSONObject result = SocialManager.getInstance().mMemoryCache.get(context.getFlag()+":"+context.getListTitle());
			if (isEmptyOfResult(result)){
				asyncLoadFactory(sub_type);
			}
			else{
				// A cache hit counts as page 1 used up, so the next loadMore requests page 2.
				PAGE++;
				parseFilterData(result);
			}
		}
    }
	
	private boolean isEmptyOfResult(FastJSONObject result){
		if (null != result && result.has("statuses")) {
			try {
				FastJSONArray postList = result.getJSONArray("statuses");
				if (null != postList && postList.length() > 0) {
				    return false;
				}
			} catch(Throwable e) {
			} 
		}
		
		return true;
	}
	
	@Override
	public void forceLoadNew(){
		if (!isLoading) {
			isLoading = true;
			type = 9;
			PAGE = 1;
			
			asyncLoadFactory(sub_type);
		}
	}

	@Override
    public void loadMore() {
		if (!isLoading) {
			isLoading = true;
			type = 7;
			
			asyncLoadFactory(sub_type);
		}
    }
	
	private void resetVar(){
		if (!isSuccess){
			isSuccess = true;
			error_msg = "";
		}
	}
	
	/**
	 * The parameter shadows the type field: it receives sub_type and selects the endpoint (28 or
	 * 26), while the load mode stays in the field.
	 */
	private void asyncLoadFactory(final int type){
		resetVar();
		if (bundle != null) {
			
			switch (type) {
			case 28:
				NetworkEngine.getSingleton().getCityHotList(20, bundle.getString("region"), bundle.getString("city"), bundle.getString("country"), 
						PAGE++, new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject response) {
						parseFilterData(response);
					}
				});
				break;
			case 26:
				NetworkEngine.getSingleton().getTagPostList(20, PAGE++, bundle.getString("tag"), 
						new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject response) {
						parseFilterData(response);
					}
				});
				break;
			default:
			    break;
			}
		}
	}
	
	private void parseFilterData(FastJSONObject result) {
		if (null != result && !ERROR_CODE.hasSystemErrorCode(result)) {
			try {
				if (result.has("statuses")) {
					FastJSONArray postList = result.getJSONArray("statuses");
					// Fresh loads clear the list and cache the raw response; load-more appends.
					if (type == 6 || type == 9) {
						hotCommList.clear();
						SocialManager.getInstance().mMemoryCache.put(context.getFlag()+":"+context.getListTitle(), result);
					}
					initHotCommList(postList);
				}
			} catch (Resources.NotFoundException e) {
			    e.printStackTrace();
			} catch (Throwable e) {
			    e.printStackTrace();
			}
		} else {
			// A failed request gives back its page number, so a retry asks for the same page.
			PAGE--;
			isSuccess = false;
			error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
		}
		
		isLoading = false;
		onFeedbackUI();
	}
	
	private void initHotCommList(String jsoStr){
		try{
			if (null != jsoStr && !jsoStr.equals("")) {
				FastJSONArray postList = JSON.parseArray(jsoStr);
				initHotCommList(postList);
			}
		} catch (Throwable e){
		    e.printStackTrace();
		}
	}
	
	private void initHotCommList(final FastJSONArray pList){
		try {
			// A null or empty array ends paging.
			if (null != pList && pList.length() > 0) {
				isEnd = false;
				isEmpty = false;
				int count = pList.length();
				int real_count = 0;
				for (int i=0; i<count; i++){
	                PostBean pb = SocialManager.getInstance().addCachePost(pList.getJSONObject(i));
		            
		            // only posts with a picture are listed
		            if (pb.bmiddle_pic != null && pb.bmiddle_pic.length() >= 1) {
		                hotCommList.add(pb);
		                real_count++;
		            }
				}
				
				// A fresh load with fewer than 8 posts that have pictures sets isHideAll; for
				// example, 20 posts with 5 pictures sets it.
				if ((type == 6 || type == 9) && real_count < 8 ) {
                    isHideAll = true;
				}
				
				batchRequestUidsQueue();
			} else { 
				// PAGE is 2 right after page 1 is requested or served from the cache, so an empty
				// first page marks the list empty.
				if (PAGE == 2) {
					isEmpty = true;
				}
				isEnd = true;
			}
		} catch (Throwable e){
		    e.printStackTrace();
		}
	}
	
	public void batchRequestUidsQueue() {
	    UserInfoManager.getSingleton().batchRequestUidsQueue(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject obj) {
				onFeedbackUI();
			}
		});
	}
	
	private void onFeedbackUI() {
		Bundle feedback = new Bundle();
		feedback.putInt("type", type);
		feedback.putBoolean("isEnd", isEnd);
		feedback.putBoolean("isEmpty", isEmpty);
		feedback.putBoolean("isSuccess", isSuccess);
		feedback.putBoolean("isHideAll", isHideAll);
		feedback.putString("error_msg", error_msg);
		feedbackUI.onLoadFinished(feedback);
	}
}
