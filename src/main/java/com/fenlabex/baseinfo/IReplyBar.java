/*
 * Interface for a screen that can show a reply bar for a feed item, optionally with a service id,
 * user and publishing flag, and can hide it again.
 */
package com.fenlabex.baseinfo;

import android.app.Activity;

import com.fenlabex.feed.FeedBean;

public interface IReplyBar {
    
    Activity getActivity();
    void showReplyBar(FeedBean feedBean);
    void showReplyBar(FeedBean feedBean, long serviceId, UserBean userBean);
    void showReplyBar(FeedBean feedBean, long serviceId, UserBean userBean, Boolean isPublishing);
    void hideReplyBar();
}
