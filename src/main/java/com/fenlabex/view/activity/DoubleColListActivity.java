/*
 * Shows a pull-to-refresh list over the shared SocialManager hotCommList, with a header button and
 * a footer that reflects load state. The header button hands clicks to the subclass's
 * titleClickListen. onCreate runs preinit, shows a cancelable progress dialog, builds the list,
 * has the subclass create the manager and starts loadNew. Pulling down calls forceLoadNew, and
 * reaching the last row calls loadMore. Each non-null Bundle sent to onLoadFinished updates the
 * status fields, UIControler turns its type into a footer state, and setListView creates or
 * refreshes the adapter.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.ui.DoubleColManager;
import com.fenlabex.ui.Manger;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.HotListViewAdapter;
import com.fenlabex.view.modules.ShowTopButton;
import com.fenlabex.view.social.FeedbackUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class DoubleColListActivity extends DigiBaseActivity
        implements FeedbackUI {

    /**
     * Runs first in onCreate, before the dialog and list exist, and so before getListTitle is
     * asked for the header text.
     */
    protected abstract void preinit();

    /**
     * Must call setManager, since onCreate calls loadNew on the manager as soon as this returns.
     */
    protected abstract void initManager();

    public abstract String getFlag();

    /**
     * Invoked whenever the header button built in initListView is tapped.
     */
    protected abstract void titleClickListen();

    /**
     * Read once in initListView to build the header text, for example a title of Music gives Show
     * Music Top.
     */
    public abstract String getListTitle();

    private HotListViewAdapter mGroupViewAdapter;

    private PullToRefreshListView mPullRefreshListView;

    private ListView postList;

    private View foot;

    private ShowTopButton show_top;

    private TextView foot_more;

    private TextView profile_no_post;

    private ImageView foot_progress;

    private ImageView foot_img;

    private Dialog progressDlg;

    private Manger manager;

    /**
     * Set from each result. While true, loadMore is no longer requested and case 7 gives way to
     * the end marker.
     */
    private boolean isEnd = false;

    private boolean isEmpty = false;

    /**
     * When false, UIControler alerts with error_msg before it sets the footer.
     */
    private boolean isSuccess = true;

    private boolean isHideAll = false;

    private String error_msg = "";

    private final int PAGE_SIZE = 40;

    private static int PAGE = 1;

    /**
     * Builds a DoubleColManager around the concrete subclass with the given flag and args.
     */
    protected <T extends DoubleColListActivity> void setManager(T context,
                                                                int flag, Bundle args) {
        this.manager = new DoubleColManager<T>(context, flag, args);
    }

    /**
     * dismiss may throw IllegalArgumentException, which is caught. The field is nulled regardless,
     * so showProcessDlg can later create a fresh dialog.
     */
    private void removeProgressDlg() {
        if (progressDlg != null) {
            try {
                progressDlg.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            progressDlg = null;
        }
    }

    /**
     * Creates a dialog only when none is held, and cancelling it clears the field through
     * removeProgressDlg.
     */
    private void showProcessDlg() {
        if (progressDlg == null) {
            progressDlg = DialogBuilder.showProgress(this, this
                    .getString(R.string.app_tip), this
                    .getString(R.string.app_waiting), true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeProgressDlg();
                        }
                    });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preinit();
        showProcessDlg();
        // The list and footer views must be ready before loading begins, because onLoadFinished
        // updates them.
        initListView();
        initManager();
        this.manager.loadNew();

    }


    /**
     * Forwards header clicks to the subclass hook.
     */
    View.OnClickListener topBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            titleClickListen();
        }
    };

    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.tagpostlist);
        mPullRefreshListView.setCountToRefresh(6);
        postList = mPullRefreshListView.getRefreshableView();
        // The header row carries the title text and the click hook. It is added before
        // checkListAdapter sets the adapter, as older ListView versions require for headers.
        show_top = new ShowTopButton(this);
        TextView text = (TextView) show_top.findViewById(R.id.top_title_text);
        text.setText("Show " + getListTitle() + " Top");
        show_top.setOnClickListener(topBtnClickListener);
        postList.addHeaderView(show_top);
        postList.setScrollingCacheEnabled(false);

        // The single footer holds the spinner, the more text, the end image and the no-post text
        // that UIControler switches between.
        foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot, null);
        foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
        foot_progress = (ImageView) foot
                .findViewById(R.id.listview_foot_progress);
        foot_img = (ImageView) foot.findViewById(R.id.listview_end);
        profile_no_post = (TextView) foot.findViewById(R.id.profile_no_post);
        postList.addFooterView(foot);

        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        manager.forceLoadNew();
                        Utils.PlaySound(DoubleColListActivity.this, R.raw.pull_ok, 2);

                    }
                });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Asks for the next page only after the shared list holds items and no result has
                // yet reported isEnd.
                if (SocialManager.getInstance().hotCommList.size() != 0 && !isEnd) {
                    manager.loadMore();
                }
            }
        });
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Called after every non-null result, so the refresh header is always reset and the adapter
     * tracks the shared list.
     */
    private void setListView() {
        mPullRefreshListView.onRefreshComplete();
        checkListAdapter();
    }

    /**
     * The first call binds a new adapter to the shared hotCommList, and later calls only notify
     * it. Changes must therefore happen in that same list object to appear.
     */
    private void checkListAdapter() {
        if (mGroupViewAdapter == null) {
            mGroupViewAdapter = new HotListViewAdapter(this);
            mGroupViewAdapter.setDataList(SocialManager.getInstance().hotCommList);
            postList.setAdapter(mGroupViewAdapter);
        } else {
            mGroupViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back finishes the activity and consumes the key, while other keys go to the base handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must contain R.id.tagpostlist, which initListView casts to PullToRefreshListView.
     */
    protected int getContentViewLayout() {
        return R.layout.tag_list;
    }

    // flag is the "type" value reported by the manager in onLoadFinished
    private void UIControler(int flag) {
        // A failed result alerts first, whatever the flag. A flag with no case, such as 0 from a
        // Bundle without type, does nothing more.
        if (!isSuccess) {
            DialogBuilder.alert(this, error_msg, this
                    .getString(R.string.app_tip));
        }
        switch (flag) {
            // Empty state: the spinner is stopped and only the no-post text is shown.
            case 1:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) (foot_progress.getBackground())).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.GONE);
                profile_no_post.setVisibility(View.VISIBLE);
                break;
            // Hidden state: every footer part is hidden.
            case 3:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) (foot_progress.getBackground())).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.GONE);
                profile_no_post.setVisibility(View.GONE);
                break;
            // Dismisses the progress dialog, then checks isEmpty before isHideAll. So isEmpty=true
            // and isHideAll=true gives case 1, and only when neither is set does it go to 7.
            case 6:
                removeProgressDlg();
                if (isEmpty) {
                    UIControler(1);
                } else if (isHideAll) {
                    UIControler(3);
                } else {
                    UIControler(7);
                }
                break;
            case 7:
                if (!isEnd) {
                    mPullRefreshListView.onRefreshComplete();
                    // Starts the spinner only when it was hidden, so a second result while loading
                    // does not restart the animation.
                    if (foot_progress.getVisibility() == View.GONE) {
                        foot_progress.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) (foot_progress.getBackground()))
                                .start();
                        foot_more.setVisibility(View.VISIBLE);
                    }
                    foot_img.setVisibility(View.GONE);
                    profile_no_post.setVisibility(View.GONE);
                } else {
                    UIControler(8);
                }
                break;
            // End of data: the spinner is stopped and only the end image is shown.
            case 8:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) (foot_progress.getBackground())).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.VISIBLE);
                profile_no_post.setVisibility(View.GONE);
                break;
            // Makes the same choice as case 6 without touching the progress dialog.
            case 9:
                if (isEmpty) {
                    UIControler(1);
                } else if (isHideAll) {
                    UIControler(3);
                } else {
                    UIControler(7);
                }
                break;
        }
    }

    /**
     * Missing keys read as false, except isSuccess, which defaults to true, and type, which reads
     * 0. A null Bundle skips both the footer update and the adapter refresh.
     */
    @Override
    public void onLoadFinished(Bundle res) {
        if (res != null) {
            int type = res.getInt("type");
            isSuccess = res.getBoolean("isSuccess", true);
            error_msg = res.getString("error_msg", "");
            isEmpty = res.getBoolean("isEmpty");
            isEnd = res.getBoolean("isEnd");
            isHideAll = res.getBoolean("isHideAll");
            UIControler(type);
            setListView();
        }
    }
}
