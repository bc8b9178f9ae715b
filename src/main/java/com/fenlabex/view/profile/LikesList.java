/*
 * Shows the posts a user has liked in a pull-to-refresh list, with a footer that shows loading,
 * the end of the list or nothing. On creation it reads the user id and gender from the intent. If
 * the user's cached like list has entries it shows them at once; otherwise it asks a
 * LikesListManager for the first page behind a progress dialog. Pull-down, reaching the last item
 * and scroll-state changes call into the manager, which reports back through onLoadFinished. That
 * callback copies the paging flags into fields, lets UIControler set the footer and then refreshes
 * the adapter.
 */
package com.fenlabex.view.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.UserDataBean;
import com.fenlabex.ui.Manger;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.HotListViewAdapter;
import com.fenlabex.view.social.FeedbackUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class LikesList extends DigiBaseActivity implements FeedbackUI {
    /**
     * Static, so a launch whose intent carries no extras keeps the id from the previous launch.
     * The manager, the cached user data and the empty-list text all use it.
     */
    private static int uid;
    public ListView tag_list;
    public ImageView clear_txt;
    public EditText searchBar;
    public ImageButton rightBtn;
    public Button rightBtnCancel;
    public PullToRefreshListView mPullRefreshListView;
    private ListView postList;
    private HotListViewAdapter listViewAdapter;
    private Manger manager;
    private Dialog progressDlg;

    private View foot;
    private TextView foot_more;
    private ImageView foot_progress;
    private ImageView foot_img;

    /**
     * Never changed in this class, so the last-item check always multiplies by 1.
     */
    private static int PAGE = 1;
    private static String gender = "";

    private final int PAGE_SIZE = 40;
    /**
     * These paging flags are copied from the manager's result bundle in onLoadFinished and read by
     * UIControler.
     */
    private boolean isEnd = false;
    private boolean isSuccess = true;
    private boolean isHideAll = false;
    private boolean isEmpty = false;
    private String error_msg = "";
    /**
     * Set in onCreate and never cleared here, so every onResume rebinds or refreshes the list.
     */
    private boolean isSwitch = false;

    private UserDataBean userData;
    private View emptyView;
    private TextView empty_no_post;

    @Override
    protected int getContentViewLayout() {
        return R.layout.tag_list;
    }

    /**
     * Dismisses the dialog and forgets it, so that showProcessDlg can create a fresh one later. An
     * IllegalArgumentException from dismiss is only logged, so the reference is still cleared.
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
     * Creates a dialog only when none exists, so repeated calls don't stack dialogs. Cancelling it
     * runs removeProgressDlg, which clears the reference.
     */
    private void showProcessDlg() {
        if (progressDlg == null) {
            progressDlg = DialogBuilder.showProgress(LikesList.this, getString(R.string.app_tip), getString(R.string.app_waiting),
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            removeProgressDlg();
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSwitch = true;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uid = bundle.getInt("userId");
            gender = bundle.getString("gender");
        }
        userData = SocialManager.getInstance().getUserData(uid);

        // The manager keeps this activity as its feedback target, so its results arrive in
        // onLoadFinished.
        manager = new LikesListManager(this, uid);
        showProcessDlg();

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.tagpostlist);
        mPullRefreshListView.setCountToRefresh(6);
        postList = mPullRefreshListView.getRefreshableView();
        postList.setScrollingCacheEnabled(false);

        foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot, null);
        foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
        foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
        foot_img = (ImageView) foot.findViewById(R.id.listview_end);
        // The footer holds the spinner, the "more" text and the end image that UIControler
        // toggles.
        postList.addFooterView(foot);

        emptyView = getLayoutInflater().inflate(R.layout.postlist_empty, null);
        empty_no_post = (TextView) emptyView.findViewById(R.id.profile_no_post);
        empty_no_post.setVisibility(View.GONE);

        // The empty-list text depends on whose likes these are: the viewer's own, or another
        // user's, chosen by gender.
        if (uid == LoginInfo.getSingleton().getId()) {
            empty_no_post.setText(R.string.liked_nothing_you);
        } else {
            // Gender "2" selects the "he" text. Any other value, including null or a missing
            // extra, selects the "she" text.
            if (gender != null && gender.equals("2")) {
                empty_no_post.setText(R.string.liked_nothing_he);
            } else {
                empty_no_post.setText(R.string.liked_nothing_she);
            }
        }

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // forceLoadNew restarts from page 1 with type 9, which UIControler handles without
                // touching the progress dialog.
                manager.forceLoadNew();
                Utils.PlaySound(LikesList.this, R.raw.pull_ok, 2);
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // With PAGE at 1 this is 40 > size of the shared hot list. isEnd stops requests
                // once the manager has reported a page with no posts.
                if (PAGE * PAGE_SIZE > SocialManager.getInstance().hotCommList.size()) {
                    if (!isEnd) {
                        manager.loadMore();
                    }
                }
            }
        });

        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Fires on every scroll-state change, not only at the bottom. The manager's isLoading
            // flag drops calls while a request is running.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!isEnd) {
                    manager.loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // A cached like list is shown at once and the dialog is dropped. Otherwise the dialog
        // stays up until the first result reaches UIControler.
        if (userData.getLikelist().size() > 0) {
            setListView();
            removeProgressDlg();
        } else {
            manager.loadNew();
        }
    }

    @Override
    public void applySelfActionBar() {
        super.applySelfActionBar();
        getSupportActionBar().setTitle(R.string.likes);
    }

    /**
     * Ends any pull-refresh animation first. On the first call it binds the adapter to the user's
     * like list; after that it only notifies the adapter, so later loads appear only through
     * changes to that same list.
     */
    private void setListView() {
        mPullRefreshListView.onRefreshComplete();
        if (listViewAdapter == null) {
            listViewAdapter = new HotListViewAdapter(this);
            listViewAdapter.setDataList(userData.getLikelist());
            postList.setAdapter(listViewAdapter);
        } else {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LikesList.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSwitch == true) {
            setListView();
        }
    }

    // type: 3 hide all, 6 load new, 7 show footer progress, 8 hide footer progress, 9 force load new
    private void UIControler(int type) {
        if (!isSuccess)
            DialogBuilder.alert(LikesList.this, error_msg,
                    getString(R.string.app_tip));

        // An empty result overrides every type: it installs the empty view, drops the dialog and
        // skips the footer handling.
        if (isEmpty) {
            postList.setEmptyView(emptyView);
            removeProgressDlg();
            return;
        }
        switch (type) {
            // Type 6 (first load) is the only type that drops the progress dialog before picking a
            // footer state. Example: 12 liked posts with isHideAll false and isEnd false lead to
            // case 7, so the spinner is shown.
            case 6:
                removeProgressDlg();
                if (isHideAll) {
                    UIControler(3);
                } else if (isEnd) {
                    UIControler(8);
                } else {
                    UIControler(7);
                }
                break;
            // Hides the whole footer. This is chosen when the manager flags the list as short
            // (isHideAll).
            case 3:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) foot_progress.getBackground()).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.GONE);
                break;
            case 7:
                // Re-checks isEnd, so a load-more that reached the end shows the end image instead
                // of the spinner.
                if (isEnd) {
                    UIControler(8);
                } else {
                    mPullRefreshListView.onRefreshComplete();
                    // Starts the spinner only if it was hidden, so repeated calls don't restart
                    // the animation.
                    if (foot_progress.getVisibility() == View.GONE) {
                        foot_progress.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) foot_progress.getBackground()).start();
                        foot_more.setVisibility(View.VISIBLE);
                    }
                    foot_img.setVisibility(View.GONE);
                }
                break;
            // End of data: the spinner is stopped and the end image is shown.
            case 8:
                mPullRefreshListView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                ((AnimationDrawable) foot_progress.getBackground()).stop();
                foot_more.setVisibility(View.GONE);
                foot_img.setVisibility(View.VISIBLE);
                break;
            // Same dispatch as type 6, but it leaves the progress dialog alone.
            case 9:
                if (isHideAll) {
                    UIControler(3);
                } else if (isEnd) {
                    UIControler(8);
                } else {
                    UIControler(7);
                }
                break;
        }
    }

    @Override
    public void onLoadFinished(Bundle result) {
        // A null bundle is ignored. The three flags must be set before UIControler runs, because
        // it reads them; the adapter is refreshed last.
        if (result != null) {
            int type = result.getInt("type");
            isEnd = result.getBoolean("isEnd");
            isHideAll = result.getBoolean("isHideAll");
            isEmpty = result.getBoolean("isEmpty");
            UIControler(type);
            setListView();
        }
    }
}
