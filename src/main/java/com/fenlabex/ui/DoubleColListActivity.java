/*
 * Abstract activity that shows a pull-to-refresh list over SocialManager's shared hotCommList,
 * with a header button that calls titleClickListen and a footer that reports load state. onCreate
 * builds the list, then relies on the subclass's initManager to set the manager before loadNew
 * starts the first load. Pulling calls forceLoadNew, and reaching the last row calls loadMore.
 * Each result arrives in onLoadFinished as a Bundle whose flags are copied into fields;
 * UIControler then sets the footer, and the adapter is bound or refreshed.
 */
package com.fenlabex.ui;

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

import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.adapter.HotListViewAdapter;
import com.fenlabex.view.modules.ShowTopButton;
import com.fenlabex.view.social.FeedbackUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class DoubleColListActivity extends DigiBaseActivity implements FeedbackUI{

	private static int PAGE = 1;
	private final int PAGE_SIZE = 40;
	private Manger manager;
	private TextView profile_no_post;
	private PullToRefreshListView mPullRefreshListView;
	private ListView postList;
	private HotListViewAdapter mGroupViewAdapter;
	private View foot;
	private ImageView foot_progress;
	private TextView foot_more;
	private ImageView foot_img;
	private boolean isEnd = false;
	private boolean isEmpty = false;
	private boolean isSuccess = true;
	private boolean isHideAll = false;
	private String error_msg = "";
	private Dialog progressDlg;

	private ShowTopButton show_top;

	/**
	 * Stores a DoubleColManager built for the concrete subclass. initManager must call this,
	 * because onCreate calls manager.loadNew right after initManager and manager is assigned
	 * nowhere else.
	 */
	protected <T extends DoubleColListActivity> void setManager(T activityObject, int type, Bundle savedInstanceState){
		manager = new DoubleColManager<T>(activityObject, type, savedInstanceState);
	}
	/**
	 * Dismisses and forgets the progress dialog. dismiss can throw IllegalArgumentException when
	 * the dialog's window is no longer attached, so the error is only logged and the field is
	 * cleared either way, which lets showProcessDlg create a fresh dialog later.
	 */
	private void removeProgressDlg()
	{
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
	 * Creates the dialog only if none is held, so repeated calls don't stack dialogs; cancelling
	 * it goes through removeProgressDlg to clear the field.
	 */
	private void showProcessDlg()
	{
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this, getString(
					R.string.app_tip), getString(R.string.app_waiting), true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
						}
					});
		}
	}
	/**
	 * Order matters here: preinit runs first, the list view and its footer must exist before any
	 * load result reaches UIControler, and the manager must be set by initManager before loadNew.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preinit();
		getTitleSubclass().setTitle(getListTitle());
		showProcessDlg();
		initListView();
		initManager();
		manager.loadNew();
	}
	
	protected abstract void initManager();
	protected abstract String getFlag();
	protected abstract void preinit();
	protected abstract void titleClickListen();
	
	/**
	 * Header and footer are added here, before checkListAdapter first calls setAdapter, which
	 * older ListView versions require. The footer holds the spinner, the "more" text, the end
	 * image and the no-post text that UIControler toggles.
	 */
	private void initListView(){

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.tagpostlist);
		mPullRefreshListView.setCountToRefresh(6);
		postList = mPullRefreshListView.getRefreshableView();

		show_top = new ShowTopButton(this);
		TextView text = (TextView) show_top.findViewById(R.id.top_title_text);
		text.setText("Show " + getListTitle() + " Top");
		show_top.setOnClickListener(topBtnClickListener);

		postList.addHeaderView(show_top);
		postList.setScrollingCacheEnabled(false);

		foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot,
				null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		foot_img = (ImageView) foot.findViewById(R.id.listview_end);
		profile_no_post = (TextView) foot.findViewById(	R.id.profile_no_post);
		postList.addFooterView(foot);

		mPullRefreshListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull forces a fresh first load, and its result comes back through
				// onLoadFinished.
				manager.forceLoadNew();
				Utils.PlaySound(DoubleColListActivity.this, R.raw.pull_ok, 2);
			}
		});

		mPullRefreshListView
		.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only when the shared list already has items and the last
				// result didn't mark the end, so an empty list or a finished feed never triggers
				// loadMore.
				if (SocialManager.getInstance().hotCommList.size() != 0 && isEnd == false) {
					manager.loadMore();
				}
			}
		});

		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}
	/**
	 * Ends any pull-refresh animation, then binds or refreshes the adapter after each load result.
	 */
	private void setListView(){
		mPullRefreshListView.onRefreshComplete();
		checkListAdapter();
	}
	/**
	 * The first call creates the adapter over SocialManager's shared hotCommList and attaches it;
	 * later calls keep that adapter and only notify it of changes.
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


	View.OnClickListener topBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			titleClickListen();
		}
	};

	protected abstract String getListTitle();

	/**
	 * Back closes the activity directly and consumes the key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkNeedToLogin(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The layout must contain R.id.tagpostlist, which initListView casts to PullToRefreshListView.
	 */
	@Override
	protected int getContentViewLayout() {
		return R.layout.tag_list;
	}

	/**
	 * Maps a load-result type to a footer state, and any failure first shows error_msg in an
	 * alert. Type 1 shows the no-post text, 3 hides the whole footer and 8 shows the end image;
	 * each of these stops the spinner, which needs foot_progress's background to be an
	 * AnimationDrawable. Types 6 and 9 choose 1, 3 or 7 from isEmpty and isHideAll, and only 6
	 * also dismisses the progress dialog. Type 7 defers to 8 when isEnd is set, and otherwise
	 * shows the spinner and the "more" text.
	 */
	private void UIControler(int type) {
		if (!isSuccess) {
			DialogBuilder.alert(this, error_msg,
					getString(R.string.app_tip));
		}
		switch (type) {
		case 1:
			mPullRefreshListView.onRefreshComplete();
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_more.setVisibility(View.GONE);
			foot_img.setVisibility(View.GONE);
			profile_no_post.setVisibility(View.VISIBLE);
			break;
		case 3:
			mPullRefreshListView.onRefreshComplete();
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_more.setVisibility(View.GONE);
			foot_img.setVisibility(View.GONE);
			profile_no_post.setVisibility(View.GONE);
			break;
		case 6:
			removeProgressDlg();
			if (isEmpty == true) {
				UIControler(1);
			}else if(isHideAll){
				UIControler(3);
			}else{
				UIControler(7);
			}
			break;
		case 7:
			if (isEnd) {
				UIControler(8);
			} else {
				mPullRefreshListView.onRefreshComplete();
				// The animation starts only when the spinner was hidden, so repeated type-7
				// results don't restart it.
				if (foot_progress.getVisibility() == View.GONE) {
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground())
					.start();
					foot_more.setVisibility(View.VISIBLE);
				}
				foot_img.setVisibility(View.GONE);
				profile_no_post.setVisibility(View.GONE);
			}
			break;
		case 8:
			mPullRefreshListView.onRefreshComplete();
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_more.setVisibility(View.GONE);
			foot_img.setVisibility(View.VISIBLE);
			profile_no_post.setVisibility(View.GONE);

			break;
		case 9:
			if (isEmpty == true) {
				UIControler(1);
			}else if(isHideAll){
				UIControler(3);
			}else{
				UIControler(7);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Fields are filled from the Bundle first because UIControler reads them, and the adapter is
	 * refreshed after the footer is updated; a null Bundle is ignored.
	 */
	@Override
	public void onLoadFinished(Bundle data) {
		if(data != null){
			// Missing keys read as 0 or false, except isSuccess which reads as true and error_msg
			// as empty; type 0 matches no case and only the list refresh below runs.
			int type = data.getInt("type");
			isSuccess = data.getBoolean("isSuccess", true);
			error_msg = data.getString("error_msg", "");
			isEmpty = data.getBoolean("isEmpty");
			isEnd = data.getBoolean("isEnd");
			isHideAll = data.getBoolean("isHideAll");
			UIControler(type);
			setListView();
		}
	}
}
