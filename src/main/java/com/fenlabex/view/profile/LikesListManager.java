/*
 * Loads a user's liked posts page by page from the network and reports each outcome to a
 * FeedbackUI as a Bundle of paging flags. loadNew, forceLoadNew and loadMore each set a request
 * type, and each starts a request only when none is in flight. The response is parsed into the
 * user's cached like list, and isEnd, isHideAll and isEmpty are derived from it. The same type
 * number travels back to the UI so it can choose the footer behaviour.
 */
package com.fenlabex.view.profile;

import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.ui.Manger;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.social.FeedbackUI;

public class LikesListManager implements Manger {
    /**
     * Static, so every instance shares it. It holds the next page number to request.
     */
    private static int PAGE = 1;
    private int uid;
    /**
     * 6 for loadNew, 9 for forceLoadNew, 7 for loadMore. It is sent back in the bundle and also
     * decides whether parsing clears the list.
     */
    private int type;
    private boolean isLoading = false;
    private boolean isEnd = false;
    private boolean isHideAll = false;
    private boolean isSuccess = true;
    private boolean isEmpty = false;
    private String error_msg = "";
    private LikesList context;
    private FeedbackUI feedbackUI;
    private UserDataBean userData;

    public DigiApplication getApp() {
        return (DigiApplication) context.getApplicationContext();
    }

    public LikesListManager(LikesList context, int uid) {
        this.context = context;
        feedbackUI = context;
        this.uid = uid;
        userData = SocialManager.getInstance().getUserData(uid);
    }

    @Override
    public void loadNew() {
        // isLoading drops this call while a request is running. It is cleared in parseFilterData.
        if (!isLoading) {
            isLoading = true;
            PAGE = 1;
            type = 6;
            onStartLoading();
        }
    }

    @Override
    public void forceLoadNew() {
        if (!isLoading) {
            isLoading = true;
            PAGE = 1;
            type = 9;
            onStartLoading();
        }
    }

    @Override
    public void loadMore() {
        if (!isLoading) {
            isLoading = true;
            type = 7;
            onStartLoading();
        }
    }

    /**
     * Clears an earlier failure before each new request, so an old error is not reported again.
     */
    private void resetVar() {
        if (!isSuccess) {
            isSuccess = true;
            error_msg = "";
        }
    }

    private void onStartLoading() {
        resetVar();
        // Requests page PAGE with 20 posts per page and advances PAGE in the same step: the first
        // request asks for page 1 and leaves PAGE at 2.
        NetworkEngine.getSingleton().getLikesList(uid, PAGE++, 20, new DigiJsonHttpResponseHandler() {
            public void onFinish(FastJSONObject content) {
                parseFilterData(content);
            }
        });
    }

    private void parseFilterData(FastJSONObject result) {
        // A null or error response leaves the list, isEnd and isEmpty as they were, records the
        // message and steps PAGE back so that a retry asks for the same page.
        if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
            PAGE--;
            isSuccess = false;
            error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
        } else {
            try {
                if (result.has("statuses")) {
                    FastJSONArray postList = result.getJSONArray("statuses");
                    // only a load-more request keeps the existing entries
                    if (type != 7) {
                        userData.getLikelist().clear();
                    }
                    initDataList(postList);
                }
            } catch (Exception e) {
                LogUtility.error(e);
            }
        }
        // Reached on success, on failure and after a caught parse exception alike, so a later load
        // is not blocked.
        isLoading = false;
        onFeedbackUI();
    }

    private void initDataList(FastJSONArray pList) {
        try {
            final int count = pList.length();
            for (int i = 0; i < count; i++) {
                PostBean pb = SocialManager.getInstance().addCachePost(pList.getJSONObject(i));
                // Every post is cached, but only posts with a non-empty bmiddle_pic go into the
                // like list.
                if (pb.bmiddle_pic != null && pb.bmiddle_pic.length() >= 1) {
                    userData.getLikelist().add(pb);
                }
            }
            // Example: 20 posts arrive, 5 with pictures, into a cleared list; the size is 5, which
            // is below 8, so isHideAll becomes true. A page with no posts sets isEnd, and sets
            // isEmpty only when the list holds nothing.
            if (count > 0) {
                isEnd = false;
                if (userData.getLikelist().size() < 8) {
                    isHideAll = true;
                }
                isEmpty = false;
                batchRequestUidsQueue();
            } else {
                if (userData.getLikelist().size() < 1) {
                    isEmpty = true;
                } else {
                    isEmpty = false;
                }
                isEnd = true;
            }
        } catch (Throwable t) {
            LogUtility.error(t);
        }
    }

    public void batchRequestUidsQueue() {
        // When the queued user lookup reports its result, the UI is notified again, so a page with
        // posts leads to a second onLoadFinished call.
        UserInfoManager.getSingleton().batchRequestUidsQueue(new ITaskResultListener() {
            @Override
            public void onResult(FastJSONObject result) {
                onFeedbackUI();
            }
        });
    }

    /**
     * Does nothing when there is no feedback target.
     */
    private void onFeedbackUI() {
        if (feedbackUI != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            bundle.putBoolean("isEnd", isEnd);
            bundle.putBoolean("isSuccess", isSuccess);
            bundle.putBoolean("isHideAll", isHideAll);
            bundle.putBoolean("isEmpty", isEmpty);
            bundle.putString("error_msg", error_msg);
            feedbackUI.onLoadFinished(bundle);
        }
    }
}
