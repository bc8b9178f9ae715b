/*
 * Shows a pull-to-refresh list over the shared SocialManager topCommList and drives its footer
 * from load results. onCreate runs preinit, shows a cancelable progress dialog, builds the list,
 * lets the subclass create the manager, then starts the first load. Pulling down calls
 * forceLoadNew, and reaching the last row calls loadMore. Each non-null Bundle delivered to
 * onLoadFinished stores the status flags in fields. UIControler then picks the footer state from
 * the reported type, and setListView creates or refreshes the adapter over the shared list.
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

import com.fenlabex.ui.DoubleColDateManager;
import com.fenlabex.ui.Manger;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.TopListViewAdapter;
import com.fenlabex.view.social.FeedbackUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class DoubleColDateListActivity extends DigiBaseActivity
        implements FeedbackUI {

    /**
     * Runs first in onCreate, before the progress dialog and the list view exist.
     */
    protected abstract void preinit();

    /**
     * Must call setManager, because onCreate calls loadNew on the manager right after this
     * returns.
     */
    protected abstract void initManager();

    public abstract String getFlag();

    public abstract String getListTitle();

    private TopListViewAdapter mGroupViewAdapter;

    private PullToRefreshListView mPullRefreshListView;

    private ListView postList;

    private View foot;

    private TextView foot_more;

    private TextView profile_no_post;

    private ImageView foot_progress;

    private ImageView foot_img;

    private Dialog progressDlg;

    private Manger manager;

    /**
     * Set from the latest result. While true, reaching the last row asks for nothing more, and
     * UIControler shows the end marker instead of the loading footer.
     */
    private Boolean isEnd = false;

    private Boolean isEmpty = false;

    /**
     * When false, UIControler shows error_msg in an alert before it applies any footer state.
     */
    private boolean isSuccess = true;

    private boolean isHideAll = false;

    private String error_msg = "";

    /**
     * Wraps the subclass instance in a DoubleColDateManager with the given flag and args, and the
     * generic bound keeps it typed to the concrete subclass.
     */
    protected <T extends DoubleColDateListActivity> void setManager(T context,
            int flag, Bundle args) {
        this.manager = new DoubleColDateManager<T>(context, flag, args);
    }

    /**
     * dismiss may throw IllegalArgumentException, which is caught. The field is cleared either
     * way, so a later showProcessDlg builds a new dialog rather than keeping a dismissed one.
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
     * Does nothing while a dialog is held. The dialog is cancelable, and its cancel listener
     * clears the field through removeProgressDlg.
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
        // The list, footer and listeners must exist before loading starts, since onLoadFinished
        // writes to the footer views and the adapter.
        initListView();
        initManager();
        this.manager.loadNew();

    }

    private void initListView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.postlist);
        mPullRefreshListView.setCountToRefresh(6);
        postList = mPullRefreshListView.getRefreshableView();
        postList.setScrollingCacheEnabled(false);
        // The footer is inflated once and holds the spinner, the more text, the end image and the
        // no-post text that UIControler toggles.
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
                        Utils.PlaySound(DoubleColDateListActivity.this, R.raw.pull_ok, 2);

                    }
                });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging waits until the first page has filled the shared list, and stops once a
                // result has reported isEnd.
                if (SocialManager.getInstance().topCommList.size() != 0 && !isEnd) {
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
     * Runs after every non-null result, so the refresh header is reset and the adapter reflects
     * the shared list whatever the type was.
     */
    private void setListView() {
        mPullRefreshListView.onRefreshComplete();
        checkListAdapter();
    }

    /**
     * The first call binds a new adapter to the shared topCommList, and later calls only notify
     * it. New items therefore show only if they land in that same list object.
     */
    private void checkListAdapter() {
        if (mGroupViewAdapter == null) {
            mGroupViewAdapter = new TopListViewAdapter(this);
            mGroupViewAdapter.setDataList(SocialManager.getInstance().topCommList);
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
     * Must contain R.id.postlist, which initListView casts to PullToRefreshListView.
     */
    protected int getContentViewLayout() {
        return R.layout.top_group_date;
    }

    // flag is the "type" value reported by the manager in onLoadFinished
    private void UIControler(int flag) {
        // A failed result shows error_msg whatever the flag. A flag with no case, including 0 when
        // the Bundle had no type, changes nothing else.
        if (!isSuccess) {
            DialogBuilder.alert(this, error_msg, this
                    .getString(R.string.app_tip));
        }
        switch (flag) {
            // Hides every footer part and stops the spinner, which is used when the result is
            // empty or hidden.
            case 3:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) (foot_progress.getBackground())).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.GONE);
                profile_no_post.setVisibility(View.GONE);
                break;
            // Dismisses the progress dialog, then chooses the footer. For example, isEmpty=false,
            // isHideAll=false and isEnd=true go to 7, which passes to 8 and shows the end image.
            case 6:
                removeProgressDlg();
                if (!isEmpty && !isHideAll) {
                    UIControler(7);
                } else {
                    UIControler(3);
                }
                break;
            case 7:
                if (!isEnd) {
                    mPullRefreshListView.onRefreshComplete();
                    // Starts the spinner only if it was hidden, so repeated results while paging
                    // do not restart the animation.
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
            // Makes the same choice as case 6 but leaves the progress dialog untouched.
            case 9:
                if (!isEmpty && !isHideAll) {
                    UIControler(7);
                } else {
                    UIControler(3);
                }
                break;
        }
    }

    /**
     * Missing keys read as false, except isSuccess, which defaults to true, and type, which reads
     * 0. A null Bundle is ignored, so the refresh header and the adapter stay as they were.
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
