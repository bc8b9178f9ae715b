/*
 * Base screen for a pull-to-refresh list whose rows come from SocialManager's topCommList, with a
 * footer showing a loading spinner or an end marker. onCreate runs the subclass hooks, shows a
 * progress dialog and starts the first load. manager is assigned only in setManager, so
 * initManager must call it before loadNew runs. Each result comes back through onLoadFinished as a
 * Bundle carrying a type code and isEmpty, isEnd and isHideAll flags; UIControler turns them into
 * footer and dialog states before the adapter is created or refreshed. Pulling down forces a
 * reload, and reaching the last row asks for more.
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
import com.fenlabex.view.adapter.TopListViewAdapter;
import com.fenlabex.view.social.FeedbackUI;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 显示分组时间列表
 */
public abstract class DoubleColDateListActivity extends DigiBaseActivity implements FeedbackUI {

	private PullToRefreshListView mPullRefreshListView;
	// table
	private ListView postList;
	private TopListViewAdapter mGroupViewAdapter;
	// list tail
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress;
	private ImageView foot_img;
	private TextView profile_no_post;

	private Manger manager;

	/**
	 * Overwritten by each load result; isEnd stops further loadMore calls and switches the footer
	 * to the end marker.
	 */
	private Boolean isEnd = false;
	private Boolean isEmpty = false;
	private boolean isSuccess = true;// 是否服务器拉取数据成功
	private boolean isHideAll = false;
	private String error_msg = "";
	private Dialog progressDlg;

	/**
	 * 设置列表对应的数据抓取
	 */
	protected <T extends DoubleColDateListActivity> void setManager(T context, int coinType, Bundle params) {
		manager = new DoubleColDateManager<T>(context, coinType, params);
	}

	/** 移除进度条 */
	private void removeProgressDlg() {
		// The reference is cleared even if dismiss throws, so showProcessDlg can build a new
		// dialog next time; the IllegalArgumentException is only logged.
		if (null != progressDlg) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			progressDlg = null;
		}
	}

	/** 显示进度条 */
	private void showProcessDlg() {
		// Keeps at most one dialog; cancelling it clears the reference through removeProgressDlg.
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this, getString(R.string.app_tip), getString(R.string.app_waiting), true,
					new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface paramDialogInterface) {

							removeProgressDlg();
						}
					});
		}

	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Order matters: the subclass prepares its state first, and initListView must create the
		// list and footer before the first load result can update them.
		preinit();
		// title 栏赋值
		getTitleSubclass().setTitle(getListTitle());
		showProcessDlg();// 显示进度条
		initListView();
		initManager();
		manager.loadNew();

	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		// mPullRefreshListView 赋值
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.postlist);
		mPullRefreshListView.setCountToRefresh(6);
		postList = mPullRefreshListView.getRefreshableView();
		postList.setScrollingCacheEnabled(false);
		// list尾部添加FootView
		foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
		foot_img = (ImageView) foot.findViewById(R.id.listview_end);
		profile_no_post = (TextView) foot.findViewById(R.id.profile_no_post);
		// The footer is added here, before checkListAdapter sets the adapter on the first result.
		postList.addFooterView(foot);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				manager.forceLoadNew();
				Utils.PlaySound(DoubleColDateListActivity.this, R.raw.pull_ok, 2);
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Asks for the next page only when some rows are already loaded and the last
				// result did not mark the end.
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
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

	}

	/**
	 * 设置列表
	 */
	private void setListView() {
		mPullRefreshListView.onRefreshComplete();
		checkListAdapter();

	}

	/**
	 * 检查数据的适配器
	 */
	private void checkListAdapter() {
		// The adapter is created on the first result and bound to the shared topCommList; later
		// results change that same list, so notifying is enough.
		if (mGroupViewAdapter == null) {
			mGroupViewAdapter = new TopListViewAdapter(this);
			mGroupViewAdapter.setDataList(SocialManager.getInstance().topCommList);
			postList.setAdapter(mGroupViewAdapter);
		} else {
			// not the first time
			mGroupViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish(); // 用户按回退键要执行的方法
			result = true;
			break;
		default:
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

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.top_group_date;
	}

	/**
	 * 根据类型改变UI
	 */
	private void UIControler(int type) {

		if (!isSuccess) {// 如果拉去数据出错
			String msg = error_msg;
			DialogBuilder.alert(this, msg, getString(R.string.app_tip));
		}

		// Type 3 hides the footer, 8 shows only the end marker, and 7 shows the spinner unless
		// isEnd sends it to 8. Type 9 picks 3 for an empty or hidden list and 7 otherwise, and 6
		// does the same after closing the progress dialog; other codes change nothing. Example:
		// type 6, non-empty, isEnd true goes 6, 7, 8.
		switch (type) {
		case 3:
			// 隐藏列表尾部
			mPullRefreshListView.onRefreshComplete();
			// The spinner's background must be an AnimationDrawable, since it is cast below to
			// stop it.
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_more.setVisibility(View.GONE);
			foot_img.setVisibility(View.GONE);
			profile_no_post.setVisibility(View.GONE);
			break;
		case 6:
			removeProgressDlg();// 移除进度条
			if (isEmpty || isHideAll) {

				UIControler(3);
			} else {

				UIControler(7);
			}
			break;
		case 7:
			if (isEnd) {

				UIControler(8);
			} else {
				mPullRefreshListView.onRefreshComplete();
				// Starts the animation only when the spinner was hidden, so repeated type 7
				// results do not restart it.
				if (foot_progress.getVisibility() == View.GONE) {
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground()).start();
					foot_more.setVisibility(View.VISIBLE);
				}
				foot_img.setVisibility(View.GONE);
				profile_no_post.setVisibility(View.GONE);
			}
			break;
		case 8:
			// 已经到列表末尾
			mPullRefreshListView.onRefreshComplete();
			foot_progress.setVisibility(View.GONE);
			((AnimationDrawable) foot_progress.getBackground()).stop();
			foot_more.setVisibility(View.GONE);
			foot_img.setVisibility(View.VISIBLE);
			profile_no_post.setVisibility(View.GONE);
			break;
		case 9:
			if (isEmpty || isHideAll) {

				UIControler(3);
			} else {

				UIControler(7);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadFinished(Bundle result) {
		// A null result is ignored. A missing type reads as 0 and hits the default branch, leaving
		// the footer unchanged, and missing flags read as false.
		if (result != null) {

			int type = result.getInt("type");
			isEmpty = result.getBoolean("isEmpty");
			isEnd = result.getBoolean("isEnd");
			isHideAll = result.getBoolean("isHideAll");
			UIControler(type);
			// Runs after UIControler, so the adapter is created or refreshed whatever the type
			// code was.
			setListView();
		}
	}

	/**
	 * Runs first in onCreate, before the title, progress dialog and list are set up.
	 */
	protected abstract void preinit();

	/**
	 * Runs after the list is built and just before the first load; it must call setManager.
	 */
	protected abstract void initManager();

	protected abstract String getListTitle();

	protected abstract String getFlag();

}
