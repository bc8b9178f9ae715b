package com.fenlabex.view.profile;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.feed.FeedListAdapter;
import com.fenlabex.feed.FeedsManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * A user's space, opened with the extras "USER_ID" (int) and "type": titled with the user's name,
 * with the counts of posts, followers, followings and likes on top (MyProfileBtnsNew), it lists
 * the user's posts that the viewer may see (FeedsManager.loadData4User), newest first,
 * and loads older ones when the list is scrolled to its end.
 */
public class Profile extends DigiBaseActivity {

	private UserBean mUser;
	private FeedListAdapter mAdapter;
	private boolean mLoading, mEnd;

	@Override
	protected int getContentViewLayout() {
		return R.layout.profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mUser = UserInfoManager.getSingleton().getUser(getIntent().getIntExtra("USER_ID", 0));
		super.onCreate(savedInstanceState);
		if (mUser == null) {
			finish();
			return;
		}
		new MyProfileBtnsNew<Profile>(this, mUser.getId()).initData(mUser);
		ListView list = (ListView) findViewById(android.R.id.list);
		mAdapter = new FeedListAdapter(this, mUser.feedList, null);
		mAdapter.setShowLike(false);
		list.setAdapter(mAdapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!mLoading && !mEnd && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					load(7);
				}
			}
		});
		addUpdateViewReceiver(new UIBroadcastCenterReceiver() {
			@Override
			public BroadcastId getActionName() {
				return BroadcastId.FeedListChanged4User;
			}

			@Override
			public void onReceive(BroadcastId id, Object... args) {
				if (args != null) {
					mLoading = false;
					mEnd = ((Bundle) args[0]).getBoolean("isEnd", false);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		load(6);
	}

	private void load(int type) {
		mLoading = true;
		FeedsManager.getInstance().loadData4User(mUser, type);
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		if (mUser != null) {
			getSupportActionBar().setTitle(mUser.getShowName());
		}
	}
}
