/*
 * Shows a pull-to-refresh list of posts from the shared SocialManager postList, with a header bar
 * for new notifications and a footer that shows "loading" or an end marker. Loading is handed to
 * FollowManager.loadData with a type code: 6 on start, 7 when the last item shows, 9 on pull or
 * tab refresh, and 19 for new feeds. Results return as broadcasts to the receivers registered in
 * createReceiver; FeedbackUIReceiver reads the result bundle and passes its type to UIcontroller,
 * then refreshes the adapter. Scroll position is saved in onScroll and restored in onResume, and
 * the FeedNotiInfo singleton holds the new feed and notification counts that clicks and scrolling
 * reset.
 */
package com.fenlabex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DigiLinkableNotifyReceiver;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.DigiBaseFragment;
import com.fenlabex.view.fragment.MainFrameFragment;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.post.PostListAdapter;
import com.fenlabex.view.social.FollowManager;
import com.fenlabex.view.social.NotificationManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvano.spycamera.SpyCamActivity;

import net.frakbot.imageviewex.ImageViewNext;

public class OldFriendSpaceFragment extends DigiBaseFragment
{
	public static String TAG = "FollowFragment";
	private FollowManager manager;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private PostListAdapter listViewAdapter;
	/**
	 * Set from the isEnd flag of each load-finished bundle; when true, the footer shows the end
	 * marker instead of the loading text.
	 */
	private boolean isEnd = false;
	private boolean isSuccess = true;
	private TextView foot_more;
	private ImageView foot_progress;
	private ImageView foot_list_end;
	/**
	 * True only between onCreate and the first onResume, so a freshly created fragment does not
	 * restore a stale scroll position.
	 */
	private boolean isSwitch = false;
	private String error_msg = "";
	private View foot;
	public LinearLayout linear_update;

	public View no_post;
	public TextView txt_update_num;

	private FeedbackUIReceiver receiver;

	/**
	 * listview滑动时显示消息的位置
	 */
	private int index = 0;
	/**
	 * Pixel top of the first visible child; with index it is passed to setSelectionFromTop. For
	 * example, index 3 and offsetY -40 puts row 3 back 40 px above the list top.
	 */
	private int offsetY = 0;

	private Dialog progressDlg = null;

	private View progressLayout;

	private View news_bar;
	private LinearLayout zone_linear;
	private ImageViewNext news_bar_imgview;
	private TextView news_bar_text;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created here, before the view exists, because the list listeners and onActivityCreated
		// all call loadData on it.
		this.manager = new FollowManager(parentActivity);
		isSwitch = true;
	}

	public DigiApplication getApp()
	{
		return (DigiApplication) parentActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		createReceiver();
		View mRootView = super.onCreateView(inflater, container, savedInstanceState);
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.social_pull_refresh_list);
		mPullRefreshListView.setCountToRefresh(6);
		actualListView = mPullRefreshListView.getRefreshableView();

		// The adapter wraps the shared postList itself, so notifyDataSetChanged after the manager
		// changes that list is enough to show new posts.
		listViewAdapter = new PostListAdapter(this.parentActivity,
				SocialManager.getInstance().postList);

		linear_update = (LinearLayout) mRootView.findViewById(R.id.linear_update);
		linear_update.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Hides the update bar, jumps to the first row and clears the shared new feed
				// count.
				linear_update.setVisibility(View.INVISIBLE);
				listViewAdapter.notifyDataSetChanged();
				actualListView.setSelection(0);
				FeedNotiInfo.getSingleton().new_feeds_num = 0;

			}
		});
		txt_update_num = (TextView) mRootView.findViewById(R.id.text_update_num);

		progressLayout = mRootView.findViewById(R.id.progressLayout);
		// Stays visible until a FollowLoadFinished broadcast with non-null args hides it.
		progressLayout.setVisibility(View.VISIBLE);

		//设置新消息条
		news_bar = inflater.inflate(R.layout.zone_newinfo_tip, null);
		news_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(parentActivity, Notifications.class);
				i.putExtra("type", "notifications");
				startActivity(i);
				zone_linear.setVisibility(View.GONE);
				// Opening the notification screen zeroes the shared count and clears the
				// NotificationManager set, so the bar does not come back from an old count.
				FeedNotiInfo.getSingleton().setNotiFeedNum(0);
				NotificationManager.getSingleton().clearNotiSet();
			}
		});
		zone_linear = (LinearLayout) news_bar.findViewById(R.id.zone_linear);
		news_bar_imgview = (ImageViewNext) news_bar.findViewById(R.id.friend_avatar);
		news_bar_text = (TextView) news_bar.findViewById(R.id.friend_name);
		zone_linear.setVisibility(View.GONE);

		// Header and footer must be added before setAdapter on older Android releases; they also
		// take list positions, so position 0 is the news bar.
		actualListView.addHeaderView(news_bar);

		foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
		this.foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		this.foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		this.foot_list_end = (ImageView) foot
				.findViewById(R.id.listview_end);
		actualListView.addFooterView(foot);

		actualListView.setAdapter(this.listViewAdapter);

		// Inflated but not attached; it only shows through setEmptyView in UIcontroller case 1.
		no_post = inflater.inflate(R.layout.no_post, null);
		View send_post = no_post.findViewById(R.id.send_post);
		send_post.setVisibility(View.VISIBLE);
		send_post.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The camera screen opens only when Utils.checkIsCardExist passes for the
				// activity.
				if(Utils.checkIsCardExist(getActivity())){
					Intent intent = new Intent(getActivity(), SpyCamActivity.class);
					intent.putExtra("ANIM_ACTION_KEY", 4);
					startActivity(intent);
				}
			}
		});

		actualListView.setScrollingCacheEnabled(false);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 刷新事件
				String label = DateUtils.formatDateTime(getApp(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull refresh asks for load type 9 after stamping the last-updated label with
				// the current date and time.
				manager.loadData(9);

				//下拉刷新声音
				Utils.PlaySound(parentActivity, R.raw.pull_ok,2);
			}
		});
		// 为PullToRefreshListView添加滑动监听器
		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// 滑动状态改变触发的方法
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			// 滑动时触发的方法
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{

				// Saves the scroll position for onResume and for the type 19 restore in
				// FeedbackUIReceiver.
				index = firstVisibleItem;
				if (actualListView.getChildAt(0) != null)
				{
					offsetY = actualListView.getChildAt(0).getTop();
				}
				// Reaching the top clears the new feed count. Otherwise, each scroll callback with
				// firstVisibleItem at or below the count takes one off it: with a count of 5 and
				// firstVisibleItem 3, repeated callbacks drain it to 3.
				if (firstVisibleItem == 0)
				{
					FeedNotiInfo.getSingleton().new_feeds_num = 0;
					UIcontroller(19);

				} else if (firstVisibleItem <= FeedNotiInfo.getSingleton().new_feeds_num)
				{ // 如果是el新的Feed的位
					FeedNotiInfo.getSingleton().new_feeds_num--;

					UIcontroller(19);
				}// 从新的Feed列表中剔除

			}

		});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{

			@Override
			public void onLastItemVisible()
			{
				// Scrolling to the end asks for the next page as load type 7.
				manager.loadData(7);
			}
		});
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The first data load, type 6, starts once the activity exists; its result arrives through
		// FeedbackUIReceiver.
		super.onActivityCreated(savedInstanceState);

		// 开始加载数据
		manager.loadData(6);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		setListView();
		// Skips the restore on the first resume; later resumes return to the saved row and offset.
		if (isSwitch)
		{
			isSwitch = false;
		} else
		{
			actualListView.setSelectionFromTop(index, offsetY);
		}

	}

	private void setListView()
	{
		// Ends any pull-refresh spinner first, then reuses the existing adapter and creates one
		// only if it is null.
		mPullRefreshListView.onRefreshComplete();
		if (listViewAdapter == null)
		{
			listViewAdapter = new PostListAdapter(this.parentActivity,
					SocialManager.getInstance().postList);
			actualListView.setAdapter(this.listViewAdapter);
		} else
		{
			listViewAdapter.notifyDataSetChanged();
		}
	}

	private void createReceiver(){
		UIBroadcastCenterReceiver receiver = null;

		receiver = new DigiLinkableNotifyReceiver(parentActivity);
		addUpdateViewReceiver(receiver);

		receiver = new NotificationReceiver();
		addUpdateViewReceiver(receiver);

		receiver = new NotiFeedsReceiver();
		addUpdateViewReceiver(receiver);

		receiver = new TabClickReceiver();
		addUpdateViewReceiver(receiver);

		receiver = new FeedbackUIReceiver();
		addUpdateViewReceiver(receiver);

		receiver = new RefreshReceiver();
		addUpdateViewReceiver(receiver);
	}

	/**
	 * Case 1 sets the empty view. Case 6 shows the notification bar when NotificationManager has
	 * entries, then chooses the empty view or the loading footer. Case 7 shows the loading footer,
	 * or passes to case 8 when isEnd is set. Case 8 shows the end marker. Other codes change
	 * nothing.
	 */
	private void UIcontroller(int type)
	{
		switch (type)
		{
			case 1:
				// 没有动态时显示空视图
				actualListView.setEmptyView(no_post);
				break;
			case 6:
				//更新新赞消息
				int noti_num = NotificationManager.getSingleton().getNotiSize();

				if(noti_num > 0)
					setNewNoti(noti_num);

				
				if (manager != null && manager.isEmpty())
				{
					UIcontroller(1);
				} else
				{
					if (!isEnd)
					{
						UIcontroller(7);
					}
				}
				break;
			case 7:
				
				if (isEnd)
				{
					UIcontroller(8);
				} else
				{
					foot_list_end.setVisibility(View.GONE);
					// The text and spinner are set only when the footer text is hidden, so
					// repeated page loads do not reset them.
					if (foot_more.getVisibility() != View.VISIBLE)
					{
						foot_more.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.app_loading);
						foot_progress.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 8:
				foot_more.setVisibility(View.GONE);
				foot_progress.setVisibility(View.GONE);
				((AnimationDrawable) foot_progress.getBackground()).stop();
				foot_list_end.setVisibility(View.VISIBLE);
				break;

		}

	}

	public void messageTipsUIShow(int val, int type)
	{
		// Broadcasts can arrive while the fragment is detached, and getString and getApp need an
		// attached fragment, so those calls are dropped. Type 19 loads new feeds, 20 shows the
		// notification bar, and 21 reloads the manager cursor and refreshes the list.
		if(!isAdded()) return;
		switch (type)
		{
			case 19:
				setNewFeeds(val);
				break;
			case 20:
				setNewNoti(val);
				break;
			case 21:
				manager.updateCursor();
				setListView();
				break;
		}

	}

	private void setNewNoti(int num) {
 		// url holds the message text shown in the bar, not a link.
 		String url = "";
		String icon_url = getApp().getNotiFeedImgUrl();
		
		// Counts of zero or less leave the bar unchanged; exactly 1 uses the singular string and
		// larger counts use the plural one.
		if(num > 0){
			if(num == 1){
				url = getString(R.string.feed_one_message,num);
			}else{
				url = getString(R.string.feed_multi_messages,num);
			}
			
  
			news_bar_imgview.loadFromDiskOrUrl(icon_url, null);
 			news_bar_text.setText(url);
 			if(zone_linear.getVisibility() == View.GONE)
 				zone_linear.setVisibility(View.VISIBLE);
 			setListView();
		}
 	}

	private void setNewFeeds(int num) {
		// New feeds are fetched only for a positive count; the list update comes later through
		// FeedbackUIReceiver with type 19.
		if( num > 0 )
			manager.loadData(19);
 	}

	class NotificationReceiver extends UIBroadcastCenterReceiver {
        @Override
        public BroadcastId getActionName() {
			return BroadcastId.FollowNewFeedTips;
        }
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(id != null && id == BroadcastId.FollowNewFeedTips){
				// Expects args[0] to be a Bundle; a missing num_unread key gives 0, which
				// setNewFeeds ignores.
				Bundle bundle = (Bundle)args[0];
				int unreadNews = bundle.getInt("num_unread", 0);
				messageTipsUIShow(unreadNews, 19);
			}
		}
	}

	class NotiFeedsReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.OnNetNotifyFeeds;
		}
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(id != null && id == BroadcastId.OnNetNotifyFeeds){
				// The broadcast args are not read; the count comes from the FeedNotiInfo singleton
				// instead.
				int count = FeedNotiInfo.getSingleton().getNotiFeedNum();
				if (count > 0)
				{
					messageTipsUIShow(count, 20);
				}
			}
		}
	}

	class TabClickReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.OnTabButtonClick;
		}
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(id != null && id == BroadcastId.OnTabButtonClick){
				Bundle bundle = (Bundle)args[0];
				// Expects the bundle to hold the tab name; a missing key returns null and equals
				// then throws. Only the SOCIAL_FRAME tab triggers a refresh.
				if (bundle.getString(MainFrameFragment.UpdateUI_Param.TabName.name()).equals("SOCIAL_FRAME"))
					refreshNewsListAndGotoTop();
			}
		}
	}

	private void refreshNewsListAndGotoTop() {
		// Jumps to the top only when the list has rows; then it shows the refresh header state and
		// reloads as type 9.
		if (actualListView != null && actualListView.getCount() > 0)
			actualListView.setSelection(0);
		mPullRefreshListView.setRefreshing(false);
		manager.loadData(9);
	}

	class FeedbackUIReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FollowLoadFinished;
		}
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			// The broadcast id is not checked. A missing type defaults to 6, the initial-load
			// path, and isEnd and isSuccess default to false and true.
			if (args != null)
			{
				progressLayout.setVisibility(View.GONE);
				Bundle bundle = (Bundle)args[0];
				int type = bundle.getInt("type", 6);
				isEnd = bundle.getBoolean("isEnd", false);
				isSuccess = bundle.getBoolean("isSuccess", true);
				error_msg = bundle.getString("error_msg");
				UIcontroller(type);
				setListView();

				if (type == 19)
				{
					// 读取当前位置，并滚动到之前的位置
					index += FeedNotiInfo.getSingleton().getNotiFeedNum();
					actualListView.setSelectionFromTop(index, offsetY);

					LogUtility.trace("FOLLOW_NEW_FEED:onReceive");
				}

			}
		}
	}

	class RefreshReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.OnNetRefresh;
		}
		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if(id != null && id == BroadcastId.OnNetRefresh){
				// A network refresh goes through messageTipsUIShow as type 21, so it is also
				// dropped while the fragment is detached.
				messageTipsUIShow(0, 21);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resultCode of 0, Activity.RESULT_CANCELED, is not passed to the base class.
		if(resultCode != 0)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getContentViewLayout() {
        // The base class inflates this layout in onCreateView; it must contain the pull list,
        // update bar, update count and progress views looked up above.
        return R.layout.social_listview_extend;
	}
}
