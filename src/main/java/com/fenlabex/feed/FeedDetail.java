/*
 * Shows one feed post with its comments in a list, plus a reply bar for commenting on it. onCreate
 * builds the list and reply bar, then reads the post id from the launch extras. A post already
 * held by FeedsManager is shown at once; otherwise a progress dialog waits while NetworkEngine
 * fetches the detail. The fetch callback and the FeedListChanged receiver both update postList,
 * the list the adapter reads, and switch to the deleted-post view when the post is missing or
 * marked deleted. The reply bar is opened through the IReplyBar methods, and it is hidden when the
 * list is touched or the activity pauses.
 */
package com.fenlabex.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlabex.baseinfo.IReplyBar;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.ArrayList;

public class FeedDetail extends DigiBaseActivity implements IReplyBar
{
    /**
     * Keys of the launch extras, looked up by name(). POST_ID must be present; COMMENT_ID and
     * USER_ID default to 0 when absent.
     */
    static public enum IntentParams
    {
        POST_ID,COMMENT_ID,USER_ID
    }

    private ListView actualListView;
    private FeedListAdapter listViewAdapter;
    public FeedReplyBar reply_bar;

    /**
     * Holds at most the one post shown. It is the adapter's backing list, so each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<FeedBean> postList = new ArrayList<FeedBean>();
    /**
     * Comment and user being replied to, taken from the extras; 0 means none.
     */
    private long replyCommentId = 0;
    private int replyUserId = 0;
    /**
     * Set once the reply bar has been opened from the local copy, so the fetch callback does not
     * open it a second time.
     */
    private Boolean isShowReplyBar = false;
    /**
     * Shown only while a post with no local copy is being fetched; null whenever no dialog is up.
     */
    public Dialog progressDlg;

    /**
     * The field is nulled even when dismiss throws IllegalArgumentException, so a later
     * showProcessDlg can create a fresh dialog.
     */
    private void removeProgressDlg()
    {
        if(progressDlg != null)
        {
            try
            {
                progressDlg.dismiss();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            progressDlg = null;
        }
    }

    /**
     * Creates a dialog only when none exists, so repeated calls don't stack dialogs. Cancelling it
     * goes through removeProgressDlg, which clears the field.
     */
    private void showProcessDlg()
    {
        if(progressDlg == null)
        {
            progressDlg = DialogBuilder.showProgress(this, getString(R.string.app_tip), getString(R.string.app_waiting), true,  new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface arg0)
                {
                   removeProgressDlg();
                }
            });
        }
    }

    /*
     * get the contentView for specific Activity
     */
    @Override
    protected int getContentViewLayout()
    {
        return R.layout.post_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initUI has to run first, because intiPostBean uses listViewAdapter and reply_bar and may
        // call showPostDeleteView, which touches both.
        initUI();
        intiPostBean();

        addUpdateViewReceiver(new FeedbackUIReceiver());
    }

    @Override
    public void onDestroy()
    {
        if (LogUtility.isEnable())
        {
            LogUtility.trace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Drops input focus so the reply field does not keep it while the activity is paused.
        reply_bar.clearFocus();
    }

    private void initUI()
    {
        actualListView = (ListView) findViewById(R.id.social_list);
        listViewAdapter = new FeedListAdapter(this,postList,this);
        actualListView.setAdapter(listViewAdapter);

        reply_bar = (FeedReplyBar) findViewById(R.id.reply_bar);
        reply_bar.initUI(this,getSupportFragmentManager());
        // Kept hidden until a reply target is set through showReplyBar.
        reply_bar.setVisibility(View.GONE);

        actualListView.setOnTouchListener( new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch-down on the list closes the keyboard or emoticon panel and hides the
                // bar. Returning false lets the list still scroll and handle item clicks.
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    reply_bar.hideReplyBar();
                    reply_bar.setVisibility(View.GONE);
                }

                return false;
            }
        });
    }

    /**
     * Replaces the list with the deleted-post image and disables sending, so the reply bar cannot
     * post to a post that is gone.
     */
    private void showPostDeleteView()
    {
        actualListView.setVisibility(View.GONE);
        findViewById(R.id.post_del).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.post_del_img)).setImageResource(R.drawable.tip_delete);

        reply_bar.setDisableSend(true);
        reply_bar.setVisibility(View.GONE);
    }

    private void intiPostBean()
    {
        Bundle bundle = getIntent().getExtras();

        // The deleted view is shown when there are no extras, when POST_ID is absent or 0, or when
        // FeedsManager has no local copy and has marked the id deleted. Every other case fetches
        // the post.
        if (bundle == null || !bundle.containsKey(IntentParams.POST_ID.name()))
        {
            showPostDeleteView();
        }
        else
        {
            long postId = bundle.getLong(IntentParams.POST_ID.name());
            if(postId != 0)
            {
                FeedBean postBean = FeedsManager.getInstance().getFeedBeanById(postId);
                if(postBean != null)
                {
                    postList.clear();
                    postList.add(postBean);
                    listViewAdapter.notifyDataSetChanged();
                }
                else
                {
                    // When there is no local copy, a post already known to be deleted is not
                    // fetched again.
                    if(FeedsManager.getInstance().isDeleted(postId))
                    {
                        showPostDeleteView();
                        return;
                    }
                }

                // Example: extras POST_ID=42, USER_ID=7, with post 42 cached. The list shows it at
                // once, and if user 7 is known to UserInfoManager the bar opens as a reply without
                // the keyboard. The fetch below still runs to refresh comments and likes.
                isShowReplyBar = false;
                replyCommentId = bundle.getLong(IntentParams.COMMENT_ID.name(), 0);
                replyUserId = bundle.getInt(IntentParams.USER_ID.name(), 0);
                if(postBean == null)
                {
                    showProcessDlg();
                }
                else
                {
                    isShowReplyBar = true;
                    if(replyUserId>0)
                    {
                        UserBean replyUserBean= UserInfoManager.getSingleton().getUser(replyUserId);
                        if (replyUserBean!=null)
                            showReplyBar(postBean,replyCommentId,replyUserBean,false);
                    }
                }

                // The request is sent only after replyUserId and isShowReplyBar are set, so the
                // callback reads final values.
                NetworkEngine.FeedInfoBatchListener handler = new NetworkEngine.FeedInfoBatchListener()
                {
                    @Override
                    public void onGetSuccess(ArrayList<FeedBean> list, ArrayList<NetworkEngine.ModifyFeed> modifyFeeds, long last_updatetime, long nextFeed) {
                        removeProgressDlg();

                        // A non-empty result refreshes the shown post by copying comments and
                        // likes into the existing bean, so the adapter keeps the same object. If
                        // nothing is shown yet, the fetched bean becomes the post.
                        if(list.size() > 0)
                        {
                            FeedBean pb = list.get(0);
                            if (postList.size() > 0){
                                FeedBean lastPb = postList.get(0);
                                lastPb.commentList = pb.commentList;
                                lastPb.likeList = pb.likeList;
                            }else{
                                postList.add(pb);
                            }
                            listViewAdapter.notifyDataSetChanged();

                            // Opens the reply bar here only when it was not already opened from
                            // the local copy.
                            if(!isShowReplyBar && replyUserId>0)
                            {
                                UserBean replyUserBean= UserInfoManager.getSingleton().getUser(replyUserId);
                                if (replyUserBean!=null)
                                    showReplyBar(pb,replyCommentId,replyUserBean,false);
                            }
                        }
                        else
                        {
                            // An empty result means the post is gone. A deletion reported in
                            // modifyFeeds is recorded, so a later open stops at the isDeleted
                            // check instead of fetching.
                            showPostDeleteView();

                            if(modifyFeeds.size() > 0)
                            {
                                NetworkEngine.ModifyFeed mf = modifyFeeds.get(0);
                                if(mf.feedId > 0 && mf.isDelete)
                                    FeedsManager.getInstance().addDeleted(mf.feedId);
                            }

                        }
                    }

                    @Override
                    public void onGetCacheData(ArrayList<FeedBean> list, String tag) {

                    }

                    @Override
                    public void onGetFailed()
                    {
                        // On failure the dialog is closed and the list is redrawn with whatever it
                        // already holds; the deleted view is not shown.
                        removeProgressDlg();
                        listViewAdapter.notifyDataSetChanged();
                    }
                };
                NetworkEngine.getSingleton().getFeedDetail(postId,handler);

            }
            else
            {
                showPostDeleteView();
            }
        }
    }

    @Override
    public boolean enableSwipeGesture()
    {
        return false;
    }

    /**
     * Both shorter overloads reach FeedReplyBar.setFeedBean with isShowKeyBoard true, so they
     * raise the keyboard; the four-argument form lets the caller choose.
     */
    @Override
    public void showReplyBar(FeedBean feedBean)
    {
        reply_bar.setVisibility(View.VISIBLE);
        reply_bar.setFeedBean(feedBean);
    }

    @Override
    public void showReplyBar(FeedBean feedBean, long replyCommentId,UserBean replyUserBean) {
        reply_bar.setVisibility(View.VISIBLE);
        reply_bar.setFeedBean(feedBean, replyCommentId, replyUserBean);
    }

    @Override
    public void showReplyBar(FeedBean feedBean, long replyCommentId, UserBean replyUserBean,Boolean isShowKeyBoard) {
        reply_bar.setVisibility(View.VISIBLE);
        reply_bar.setFeedBean(feedBean, replyCommentId, replyUserBean,isShowKeyBoard);
    }

    @Override
    public void hideReplyBar()
    {
        // The null check lets this be called before initUI has found the bar.
        if (reply_bar !=null)
        {
            reply_bar.hideReplyBar();
            reply_bar.setVisibility(View.GONE);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    class FeedbackUIReceiver extends UIBroadcastCenterReceiver
    {
        @Override
        public BroadcastId getActionName()
        {
            return BroadcastId.FeedListChanged;
        }

        @Override
        public void onReceive(BroadcastId action, Object... objects) {
            // Broadcasts without a payload are ignored. Otherwise the dialog is closed and the
            // shown post is rechecked: it is redrawn unless it is missing or marked deleted.
            if(objects != null)
            {
                removeProgressDlg();

                if(postList.size() > 0)
                {
                    FeedBean fb = postList.get(0);
                    if(fb == null || FeedsManager.getInstance().isDeleted(fb.feedId))
                    {
                        showPostDeleteView();
                    }
                    else
                    {
                        listViewAdapter.notifyDataSetChanged();
                    }
                }
                else
                    showPostDeleteView();
            }
        }
    }
}
