/*
 * Loads pages of sticker keyword catalog entries by sequence number and hands each batch to a
 * registered feedback callback. The shared EmoticonManager stickerList is both the starting cache
 * and the list that each fetched batch is appended to, while gridData holds only the batch being
 * reported. min_seq and max_seq track the lowest and highest seq seen. Init and more requests go
 * out with the lowest seq and force requests with the highest, which is saved per login id in
 * SharedPreferences so it survives restarts. isLoading blocks overlapping requests until the
 * response handler clears it.
 */
package com.fenlabex.view.emoticonview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.StickerCatalogBean;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.EmoticonManager;
import com.global.context.helper.GlobalContextHelper;

public class StickerKeyWordLoader implements StickerLoader<FeedbackLoader<CustomStickerHome.LoaderList>>{
    public static enum LoaderType {
        LOAD_NEW,LOAD_MORE,LOAD_INIT,LOAD_FORCE
    }
    /**
     * Request mode passed to getStickerList: 0 for init and more, 1 for force.
     */
    private int type = 0;
    /**
     * The seq sent with the next request, copied from min_seq or max_seq just before the call.
     */
    private int seq = 0;
    private boolean isLoading = false;
    private boolean isEnd = false;
    private boolean isSuccess = true;
    private String error_msg = "";
    private FeedbackLoader<CustomStickerHome.LoaderList> feedback;
    private int min_seq = 0;
    private int max_seq = 0;
    private boolean isTop = false;
    private CustomStickerHome.LoaderList keywordData,gridData;

    public StickerKeyWordLoader() {
        keywordData = EmoticonManager.getInstace().stickerList;
        gridData = new CustomStickerHome.LoaderList();
        // Starts from the saved highest seq, or 0 when none is stored for this login id.
        max_seq = getMaxSticker();
    }

    @Override
    public void loadInit() {
        if (!isLoading) {
            isLoading = true;
            isTop = false;
            int size = keywordData.size();
            if(size > 0) {
                // Reads the first entry as the highest seq and the last entry as the lowest, so
                // keywordData must be ordered by descending seq.
                StickerCatalogBean bean = (StickerCatalogBean)keywordData.get(0);
                max_seq = bean.getSeq();
                StickerCatalogBean bean1 = (StickerCatalogBean)keywordData.get(size - 1);
                min_seq = bean1.getSeq();
                gridData.addAll(keywordData);
                // Cached entries are reported at once, before the network reply arrives.
                feedbackUI();
            }
            type = 0;
            seq = min_seq;
            asyncLoaderKeyWord();
        }
    }

    @Override
    public void loadMore() {
        if (!isLoading) {
            isLoading = true;
            isTop = false;
            int size = keywordData.size();
            if(size > 0) {
                StickerCatalogBean bean = (StickerCatalogBean)keywordData.get(size - 1);
                // A min_seq of 0 means no lowest seq is known yet; otherwise it only moves
                // downward. With min_seq 150 and a last seq of 120 it becomes 120; with min_seq
                // 100 it stays 100.
                if((min_seq == 0) || (min_seq > bean.getSeq())) {
                    min_seq = bean.getSeq();
                }
            }
            type = 0;
            seq = min_seq;
            asyncLoaderKeyWord();
        }
    }

    @Override
    public void loadForce() {
        // Requests entries newer than the highest seq seen.
        if (!isLoading) {
            isTop = true;
            isLoading = true;
            type = 1;
            seq = max_seq;
            asyncLoaderKeyWord();
        }
    }

    public void resetVar() {
        isEnd = false;
        isSuccess = true;
        isTop = false;
    }

    @Override
    public void setFeedBack(FeedbackLoader<CustomStickerHome.LoaderList> inter) {
        this.feedback = inter;
    }

    @Override
    public void loadStop() {
        // Dropping the callback silences feedbackUI, but a request already in flight still runs
        // and still updates the lists.
        feedback = null;
    }

    protected void asyncLoaderKeyWord() {
        NetworkEngine.getSingleton().getStickerList(type, seq, new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject response) {
                // Cleared first so the callback receives only this reply's entries, not the cached
                // ones that loadInit reported.
                gridData.clear();
                if ((response != null) && (response.length() > 0)) {
                    if (response.has("array")) {
                        FastJSONArray arr = response.optJSONArray("array");
                        int count = arr.length();
                        // An empty array ends paging; isLoading must be reset here too, or every
                        // later load would be refused.
                        if(count == 0) {
                            isEnd = true;
                            isLoading = false;
                            feedbackUI();
                            return;
                        }
                        for (int i = 0; i < count; i++) {
                            FastJSONObject item = arr.optJSONObject(i);
                            StickerCatalogBean bean = new StickerCatalogBean();
                            bean.setJson(item);
                            gridData.add(bean);
                        }
                        int size = gridData.size();
                        if(size > 0) {
                            StickerCatalogBean bean = (StickerCatalogBean)gridData.get(0);
                            // The first entry of a batch is taken as its highest seq, and only a
                            // higher value replaces and persists max_seq.
                            if(bean.getSeq() > max_seq) {
                                max_seq = bean.getSeq();
                                setMaxSticker(max_seq);
                            }
                            StickerCatalogBean bean1 = (StickerCatalogBean)gridData.get(size - 1);
                            if((min_seq == 0) || (min_seq > bean1.getSeq())) {
                                min_seq = bean1.getSeq();
                            }
                            // Appending to the shared list lets the next loadMore read the new
                            // lowest seq from its last entry.
                            keywordData.addAll(gridData);
                        }
                    }
                } else {
                    // A null or empty reply also ends paging, while a reply without an array key
                    // ends nothing and reports an empty batch.
                    isEnd = true;
                }
                isLoading = false;
                feedbackUI();
            }
        });
    }

    private void feedbackUI() {
        // The bundle keys isEnd, isSuccess, isTop and error_msg carry the loader state; isTop is
        // true only for a forced load.
        if (feedback != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEnd", isEnd);
            bundle.putBoolean("isSuccess", isSuccess);
            bundle.putBoolean("isTop", isTop);
            bundle.putString("error_msg", error_msg);
            feedback.onLoadFinished(bundle, gridData);
        }
    }

    private int getMaxSticker() {
        SharedPreferences max_sticker =  GlobalContextHelper.getContext()
                .getSharedPreferences("com.digi.MAX_STICKER_DATA",Context.MODE_PRIVATE);
        // The key is the login id plus a suffix, so id 42 gives 42.max_sticker_id and each account
        // keeps its own value.
        return max_sticker.getInt(LoginInfo.getSingleton().getId() + ".max_sticker_id",0);
    }

    private void setMaxSticker(int maxseq) {
        SharedPreferences history =  GlobalContextHelper.getContext()
                .getSharedPreferences("com.digi.MAX_STICKER_DATA",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = history.edit();
        ed.putInt(LoginInfo.getSingleton().getId() + ".max_sticker_id", maxseq);
        // commit writes synchronously before returning.
        ed.commit();
    }
}
