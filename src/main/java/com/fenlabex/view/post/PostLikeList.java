/*
 * Shows the users who liked a post and loads more of them as the user scrolls. onCreate finds the
 * post from the POST_ID extra, builds the list with a footer of loading views, fills it through
 * setListView and then asks for likes with refreshListList. The post's updateLikeList is given
 * getLikeListHandler, whose message codes set the footer's state; code 1000 redraws the list and
 * fetches again when the end is near. Likes come from the retweeted original when there is one,
 * and fetching only happens while the screen is resumed.
 */
package com.fenlabex.view.post;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class PostLikeList extends DigiBaseActivity {
	private ListView listView;
	private PostLikeListAdapter listViewAdapter;
	private PostBean postBean;
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress;
	private ImageView foot_img;
	/**
	 * Set in onResume and cleared in onPause. Both the scroll listener and the handler check it,
	 * so no more pages are requested while the screen is in the background.
	 */
	private boolean isThisViewVisiable = false;

	@Override
	protected int getContentViewLayout() {
		return R.layout.post_like_list;
	}

	/**
	 * Picks which post's likes are shown: the retweeted original when present, otherwise the post
	 * itself. The adapter makes the same choice, so both read one list.
	 */
	public PostBean getPost() {
		return postBean.retweeted_status == null ? postBean
				: postBean.retweeted_status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.likes);
		Bundle bundle = getIntent().getExtras();
		// getPost and the adapter both need postBean, so this lookup has to have set it before the
		// list is built below.
		if (bundle.containsKey("POST_ID")) {
			String postId = bundle.getString("POST_ID");
			if (!Utils.isEmpty(postId)) {
				postBean = SocialManager.getInstance().getPost(postId);
			}
		}
		listView = (ListView) findViewById(R.id.like_list);
		foot = getLayoutInflater().inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		foot_img = (ImageView) foot.findViewById(R.id.listview_end);
		// The footer is added before setListView sets the adapter, because older ListView versions
		// only accept footers added before setAdapter.
		listView.addFooterView(foot);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no other handling follows it.
				return true;
			}
		});
		setListView();
		refreshListList();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				PostBean pb = getPost();
				int comSize = pb.likeList.size();
				// A fetch starts once fewer than 50 rows remain past the last visible one. For
				// example, with 120 likes and the last visible position at 80, 120 - 80 = 40 is
				// under 50, so a fetch starts.
				if (comSize - view.getLastVisiblePosition() < 50
						&& isThisViewVisiable) {
					pb.updateLikeList(PostLikeList.this, getLikeListHandler);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Codes 0 to 2 switch the footer's progress animation, text and end image, and 1000 redraws
	 * the list. Returning false lets Handler's own handleMessage run afterwards.
	 */
	Handler getLikeListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 隐藏底部
			{
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_more.setVisibility(View.GONE);
				foot_img.setVisibility(View.GONE);
			}
				break;

			case 1: // 完全加载
			{
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_more.setVisibility(View.GONE);
				foot_img.setVisibility(View.VISIBLE);
			}
				break;
			case 2: // 加载中~
			{
				foot_progress.setVisibility(View.VISIBLE);
				((AnimationDrawable) foot_progress.getBackground()).start();
				foot_more.setVisibility(View.VISIBLE);
				foot_img.setVisibility(View.GONE);
			}
				break;
			case 1000: // 刷新列表
			{
				setListView();
				PostBean pb = getPost();
				int comSize = pb.likeList.size();
				// With no likes, the footer is hidden by sending code 0 to this handler instead of
				// hiding it here.
				if (comSize < 1) {
					getLikeListHandler.sendEmptyMessage(0);
				}
				// Uses the same 50-row threshold as the scroll listener, so a short page keeps
				// loading without the user scrolling.
				if (comSize - listView.getLastVisiblePosition() < 50
						&& isThisViewVisiable) {
					pb.updateLikeList(PostLikeList.this, getLikeListHandler);
				}
			}
				break;
			}
			return false;
		}
	});

	public void loadMore() {
		refreshListList();
	}

	private void refreshListList() {
		// Shows the loading footer before the request so the progress animation runs while the
		// request is pending.
		getLikeListHandler.sendEmptyMessage(2);
		getPost().updateLikeList(this, getLikeListHandler);
	}

	private void setListView() {
		// The adapter keeps the PostBean itself and reads its likeList on every call, so later
		// calls only need notifyDataSetChanged to show new likes.
		if (listViewAdapter == null) {
			listViewAdapter = new PostLikeListAdapter(this, getPost());
			listView.setAdapter(listViewAdapter);
		} else {
			listViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen here instead of passing the key to the base class.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		isThisViewVisiable = true;
	}

	@Override
	public void onPause() {
		isThisViewVisiable = false;
		super.onPause();
	}
}
