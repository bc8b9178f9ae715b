/*
 * Fetches search results for one keyword page by page and reports each page through the feedback
 * callback. Every request clears gridData first, so the callback receives only the newest page,
 * never an accumulated list. isLoading blocks overlapping requests until the response handler
 * reports. isEnd is set when the reply is empty or when the page number passes the total page
 * count carried by the items.
 */
package com.fenlabex.view.emoticonview;

import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.StickerItemBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;

public class StickerSearchLoader implements StickerLoader<FeedbackLoader<CustomStickerHome.LoaderList>>{
    public static enum LoaderType {
        LOAD_NEW,LOAD_MORE,LOAD_INIT,LOAD_FORCE
    }
    /**
     * Pages start at 1; loadInit and loadForce reset to 1, and loadMore advances the page before
     * requesting.
     */
    private int page = 1;
    private boolean isLoading = false;
    private String keyword;
    private boolean isEnd = false;
    private boolean isSuccess = true;
    private String error_msg = "";
    private FeedbackLoader<CustomStickerHome.LoaderList> feedback;
    private boolean isTop = false;
    private CustomStickerHome.LoaderList gridData;

    public StickerSearchLoader(String keyword) {
        this.keyword = keyword;
        gridData = new CustomStickerHome.LoaderList();
    }

    @Override
    public void setFeedBack(FeedbackLoader<CustomStickerHome.LoaderList> inter) {
        this.feedback = inter;
    }

    @Override
    public void loadMore() {
        if (!isLoading) {
            isLoading = true;
            isTop = false;
            gridData.clear();
            // Incremented before the request, so the first loadMore after loadInit asks for page
            // 2.
            page += 1;
            asyncLoaderSearch();
        }
    }

    @Override
    public void loadInit() {
        if(!isLoading) {
            resetVar();
            isTop = false;
            isLoading = true;
            gridData.clear();
            page = 1;
            asyncLoaderSearch();
        }
    }

    /**
     * Also clears isLoading, so callers must set it again afterwards, as loadInit and loadForce
     * do.
     */
    public void resetVar() {
        isEnd = false;
        isSuccess = true;
        isLoading = false;
    }

    @Override
    public void loadForce() {
        if(!isLoading) {
            resetVar();
            isTop = true;
            isLoading = true;
            // Clears the results and requests the first page again.
            gridData.clear();
            page = 1;
            asyncLoaderSearch();
        }
    }

    /**
     * Does nothing, so the callback stays registered and later replies are still reported.
     */
    @Override
    public void loadStop() {

    }

    protected void asyncLoaderSearch() {
        NetworkEngine.getSingleton().getSearchStickerListByChunk(keyword,page,new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject response) {
                // A reply without a sticker key leaves isEnd as it was and reports whatever
                // gridData holds, which is empty after the clear.
                if ((response != null) && response.has("sticker")) {
                    FastJSONArray arr = response.optJSONArray("sticker");
                    StickerItemBean bean = null;
                    int count = arr.length();
                    for (int i = 0; i < count; i++) {
                        FastJSONObject item = arr.optJSONObject(i);
                        bean = new StickerItemBean();
                        // Search items are parsed with an empty keyword.
                        bean.setJson(item, "");
                        gridData.add(bean);
                    }
                    // the last item carries the total page count
                    if(count > 0 && (null != bean)) {
                        // Paging ends only once the current page exceeds the total: page 3 with a
                        // total of 2 ends, page 2 with a total of 2 does not.
                        if(bean.getTotal_page() < page) {
                            isEnd = true;
                        }
                    } else {
                        isEnd = true;
                    }
                }
                isLoading = false;
                feedbackUI();
            }
        });
    }

    private void feedbackUI() {
        // Resetting isLoading here means no reporting path can leave the loader blocked.
        isLoading = false;
        if (feedback != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEnd", isEnd);
            bundle.putBoolean("isSuccess", isSuccess);
            bundle.putBoolean("isTop", isTop);
            bundle.putString("error_msg", error_msg);
            feedback.onLoadFinished(bundle, gridData);
        }
    }
}
