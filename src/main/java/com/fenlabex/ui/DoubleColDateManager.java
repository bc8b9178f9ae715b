/*
 * Loads date-grouped top posts for a DoubleColDateListActivity and flattens them into
 * SocialManager's topCommList as RowData rows. loadNew first tries the memory cache keyed by the
 * activity's flag and list title. forceLoadNew always asks the network, and loadMore asks for
 * entries older than the last date seen; sub_type picks the endpoint. Every response passes
 * through parseFilterData, which sets the status flags and reports them to the activity through
 * onLoadFinished, and reports again once the batched user-info request completes. isLoading makes
 * each load method ignore calls until the current response is parsed.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.TopPostBeanGroup;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.RowData;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.activity.DoubleColDateListActivity;
import com.fenlabex.view.social.FeedbackUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

public class DoubleColDateManager<T extends DoubleColDateListActivity> implements Manger{
    
    private T context;
    private FeedbackUI feedbackUI;
    /**
     * Picks the endpoint in asyncLoadFactory: 30, 29 or 27.
     */
    private int sub_type;
    private Bundle bundle;
    /**
     * Load mode of the current request: 6 from loadNew, 9 from forceLoadNew, 7 from loadMore;
     * reported to the UI as "type".
     */
    private int type;
	private boolean isLoading = false;
	private boolean isEnd = false;
	private boolean isEmpty = false;
	/**
	 * Only ever set to true, so once set it stays set for this instance.
	 */
	private boolean isHideAll = false;
	private boolean isSuccess = true;
	private String error_msg = "";
	
	private ArrayList<RowData> topCommList;
	/**
	 * Date of the last group parsed; loadMore sends it as the cursor, while new and forced loads
	 * send "0".
	 */
	private String oldTopCommDate = "0";
	
	public DoubleColDateManager(final T context, int sub_type, Bundle bundle) {
        this.context = context;
        this.feedbackUI = context;
        this.sub_type = sub_type;
        this.bundle = bundle;
        // The list belongs to SocialManager; this manager clears it and appends to it in place.
        this.topCommList = SocialManager.getInstance().topCommList;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	@Override
    public void loadNew() {
		if (!isLoading) {
			isLoading = true;
			type = 6;
			
			// Uses the same key that parseFilterData writes on fresh loads, so an earlier fresh
			// load of this list can be reused.
			FastJSONObject result = SocialManager.getInstance().mMemoryCache.get(context.getFlag()+":"+context.getListTitle());
			// A cached result whose first group has no non-empty "statuses" counts as missing and
			// triggers a network load.
			if (isEmptyOfResult(result)){
				asyncLoadFactory(sub_type);
			}
			else{
				// Cached data is parsed synchronously, so onLoadFinished runs before loadNew
				// returns.
				parseFilterData(result);
			}
		}
    }
	
	private boolean isEmptyOfResult(FastJSONObject result){
		if (null != result && result.has("array")) {
			try {
				FastJSONArray data_arr = result.getJSONArray("array");
				// Only the first group is checked; later groups may be empty.
				if (data_arr.length() > 0 && data_arr.getJSONObject(0).has("statuses") && data_arr.getJSONObject(0).getJSONArray("statuses").length() > 0) {
					return false;
				}
			} catch(Throwable e) {
				LogUtility.error(e);
			}
		}
		return true;
	}
	
	@Override
	public void forceLoadNew(){
		if (!isLoading) {
			isLoading = true;
			type = 9;
			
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
		// Clears an earlier failure so that the next report starts as a success.
		if (!isSuccess){
			isSuccess = true;
			error_msg = "";
		}
	}
	
	private void asyncLoadFactory(final int sub_type){
		String date = "0";
		
		resetVar();
		
		// Only load-more sends the last seen date.
		if (type == 7)
			date = oldTopCommDate;
		
		switch (sub_type) {
		case 30:
			NetworkEngine.getSingleton().getTopPostList(date, TimeZone.getDefault().getID(), new DigiJsonHttpResponseHandler(){
				@Override
				public void onFinish(FastJSONObject response) {
					parseFilterData(response);
				}
			});
			break;
		case 29:
			// Without a bundle, no request is made.
			if (bundle != null)
				NetworkEngine.getSingleton().getCityTopList(TimeZone.getDefault().getID(), bundle.getString("region"), bundle.getString("city"), bundle.getString("country"), date, 
					new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject response) {
						parseFilterData(response);
					}
				});
			break;
		case 27:
			if (bundle != null)
				NetworkEngine.getSingleton().getTagTopList(date, TimeZone.getDefault().getID(), bundle.getString("tag"), 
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
	
	private void parseFilterData(FastJSONObject result) {
		// A null result or a system error code takes the failure path, where ERROR_CODE supplies
		// the message.
		if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
			isSuccess = true;
			try {
				if (result.has("array")) {
					FastJSONArray data_arr = result.getJSONArray("array");
					if (data_arr.length() > 0 && data_arr.getJSONObject(0).has("statuses") && data_arr.getJSONObject(0).getJSONArray("statuses").length() > 0){
						isEnd = false;
						// Fresh loads replace the list and refresh the cache; load-more appends.
						if (type == 6 || type == 9) {
							topCommList.clear();
							isEmpty = false;
							SocialManager.getInstance().mMemoryCache.put(context.getFlag()+":"+context.getListTitle(), result);
						}
						// Serialises the array to a string and parses it back through the String
						// overload.
						initTopCommList(getApp(), data_arr.toString());
					} else {
						// An empty fresh load marks the list empty; any empty response marks the
						// end.
						if (type == 6 || type == 9) {
							topCommList.clear();
							isEmpty = true;
						}
						isEnd = true;
					}
				}
			} catch (Resources.NotFoundException e) {
			    LogUtility.error(e);
			} catch (Throwable e) {
			    LogUtility.error(e);
			}
		} else {
			isSuccess = false;
			error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
		}
		
		// Cleared before reporting, so a load started from onLoadFinished is not ignored.
		isLoading = false;
		onFeedbackUI();
	}
	
	public void initTopCommList(final Context ctx, final String jsoStr) {
		try{
			if (null != jsoStr && !jsoStr.equals("")) {
				FastJSONArray postList = JSON.parseArray(jsoStr);
				initTopCommList(ctx, postList);
			}
		} catch (Throwable e){
		    e.printStackTrace();
		}
	}
	
	public void initTopCommList(Context ctx, FastJSONArray jsoArray) {
		try {
		// Rows are inserted from the current end, so new rows follow any existing ones.
		int size = topCommList.size();
		int j = size;
		int real_count = 0;
		for (int i = 0; i < jsoArray.length(); i++) {
			
			TopPostBeanGroup top = new TopPostBeanGroup(ctx);
			top.setJson(jsoArray.getJSONObject(i));
			// Overwritten for each group, so it ends as the last group's date, which is the cursor
			// for the next loadMore.
			oldTopCommDate = "" + top.date;
			
			// date header row
			RowData row = new RowData();
            row.type = 1;
            row.border = top.RFCDate;
            row.post = null;
            topCommList.add(j++, row);
            
            // Counts date groups, not posts.
            real_count++;
            
            // posts paired two per row; a trailing odd post gets a single row
            Iterator<PostBean> it = top.list.iterator();
			while(it.hasNext()) {
				PostBean pb = it.next();
				RowData row1 = new RowData();
	            row1.post = new ArrayList<PostBean>();
	            row1.post.add(pb);
	            // For example, five posts give [p1,p2] type 2, [p3,p4] type 2 and [p5] type 3.
	            if (it.hasNext()) { 
	                pb = it.next();
	                row1.post.add(pb);
	                row1.type = 2;
	            } else {
	                row1.type = 3;
	            }
	            
	            row1.border = "";
	            topCommList.add(j++, row1);
			}
		}
		
		// A fresh load with fewer than 3 groups sets isHideAll; for example, 2 groups sets it.
		if ((type == 6 || type == 9) && real_count < 3) {
            isHideAll = true;
        }
		
		batchRequestUidsQueue();
		} catch (Throwable e) {
		    e.printStackTrace();
        }
	}
	
	public void batchRequestUidsQueue() {
	    // The callback reports the current flags to the UI again once user data is fetched.
	    UserInfoManager.getSingleton().batchRequestUidsQueue(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject obj) {
				onFeedbackUI();
			}
		});
	}
	
	/**
	 * The activity's onLoadFinished reads these keys.
	 */
	private void onFeedbackUI() {
		Bundle feedback = new Bundle();
		feedback.putInt("type", type);
		feedback.putBoolean("isEnd", isEnd);
		feedback.putBoolean("isHideAll", isHideAll);
		feedback.putBoolean("isEmpty", isEmpty);
		feedback.putBoolean("isSuccess", isSuccess);
		feedback.putString("error_msg", error_msg);
		feedbackUI.onLoadFinished(feedback);
	}
}
