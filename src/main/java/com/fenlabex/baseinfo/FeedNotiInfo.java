/*
 * Polls the server for the number of unread feeds newer than the highest known feed id, and
 * broadcasts FollowNewFeedTips when there are some. initNewFeedNotiTimer starts a repeating timer
 * that calls getNewFeedNoti only while the user is logged in, the app is in the foreground and the
 * screen is on and unlocked. It also fetches once right away. getNewFeedNoti throttles itself
 * through the static lastLoadingStart, and the singleton holds the counters that the callback and
 * other callers share.
 */
package com.fenlabex.baseinfo;

import android.os.Bundle;

import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

public class FeedNotiInfo {
    private static SimpleTimer mTimer;
    private static final FeedNotiInfo sSingleton = new FeedNotiInfo();
    private int noti_feeds_num = 0;
    public int new_feeds_num = 0;
    /*
     * 未拉取的新鲜事个数
     */
    public int tem_feeds_num = 0;
    public int max_feed_id  = 0;
    public boolean isHasLocalFeed = true;
    
    public static FeedNotiInfo getSingleton(){
        return sSingleton;
    }
    
    public static void initNewFeedNotiTimer() {
    	mTimer = new SimpleTimer(){
        	public void onTimer(){
        		if(LoginInfo.getSingleton().isValid() &&
        				UIVisibilityManager.isAppForground() &&
        				GlobalContextHelper.getSingleton().isScreenOn() &&
        				!GlobalContextHelper.getSingleton().isScreenLocked()){
        			getNewFeedNoti();
        		}
        	}
        };
        // Both timer values are 1*60*1000 = 60,000 ms. The direct call after it skips the login
        // and screen checks.
        mTimer.schedule(1*60*1000, 1*60*1000);
        getNewFeedNoti();
    }
    
    /**
     * Start time of the request in flight, or 0 once a response has arrived; shared by the timer
     * and direct callers.
     */
    private static long lastLoadingStart = 0;
    public static void getNewFeedNoti() {
    	// A call within 60,000 ms of a start is dropped unless the previous response already reset
    	// the start to 0. A request with no response blocks calls for a full minute.
    	if((System.currentTimeMillis() - lastLoadingStart) < 60 * 1000){
    		//请求太频繁，忽略
            return;
    	}
    	lastLoadingStart = System.currentTimeMillis();
    	// Captured so the callback judges the result against the id that was sent, even if
    	// max_feed_id changes in the meantime.
    	final int maxFeedId = getSingleton().max_feed_id;
    	
    	if(LogUtility.isEnable()){
    		LogUtility.trace("FOLLOW_NEW_FEED:getNewFeedNoti:" + maxFeedId);
    	}
        NetworkEngine.getSingleton().getNewFeedNoti(maxFeedId, new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject result) {
                if(result != null && result.has("num_unread")){
                	if(LogUtility.isEnable()){
	                    LogUtility.trace("FOLLOW_NEW_FEED:result:" + result.toString());
                	}
                    try {	
                    	int num_unread = result.getIntValue("num_unread");
                    	// Nothing is broadcast when there are zero unread feeds or when no feed id
                    	// is known yet (0).
                    	if(num_unread > 0 && maxFeedId > 0){
                            // 对结果进行处理
							getSingleton().tem_feeds_num = num_unread;
							Bundle bundle = new Bundle();
							bundle.putInt("num_unread", (int) num_unread);
							BroadcastCenter.getInstance().send(
									BroadcastId.FollowNewFeedTips,
									bundle);

                    	}
                    } catch (Throwable e) {
                        if(LogUtility.isEnable()){
                            LogUtility.error(e);
                        }
                    }
                }
                
                // Runs for every response, including null results and results without a count, so
                // the next timer tick is not throttled.
                lastLoadingStart = 0;
            }
        });
	}
  
    private FeedNotiInfo() {
        initFeedNoti();
    }
    
    public void setNotiFeedNum(int num){
    	noti_feeds_num = num;
    }
    
    /** The picture of the last notification, kept where DigiApplication keeps it for the channel's count. */
    public void setLastNotificationImgUrl(String url){
    	DigiApplication.getSingleton().setNotiFeedImgUrl(url);
    }

    public String getLastNotificationImgUrl(){
    	return DigiApplication.getSingleton().getNotiFeedImgUrl();
    }

    public int getNotiFeedNum(){
    	return noti_feeds_num;
    }
    
    private void initFeedNoti(){
    	int _feed_id = MyUserInfo.getSingleton().getlastFeedId(GlobalContextHelper.getContext());
        // Keeps the larger of the stored id and the current value, which is 0 during construction.
        if (_feed_id > max_feed_id) {
            max_feed_id = _feed_id;
        }
	}

}
