/*
 * Shows the signed-in user's feed list with a header (avatar, background, name, notification
 * zone), a loading/end footer, an empty-list view, a reply bar and a go-to-top button. Feed data
 * lives in the FeedsManager singleton: onActivityCreated and pull-down call loadData(6), and
 * pull-up calls loadData(7). Results come back as a FeedListChanged broadcast, which
 * FeedbackUIReceiver turns into footer state through UIcontroller and an adapter refresh. Other
 * receivers registered in onCreateView react to avatar, background, user-info, tab and
 * notification broadcasts, and they all touch views that onCreateView assigns.
 */
package com.fenlabex.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.IReplyBar;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.LocalAlbumActivity;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.DigiBaseFragment;
import com.fenlabex.view.fragment.MainFrameFragment;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.profile.Profile;
import com.fenlabex.view.view.DigiAvatarImageView;
import com.zalvano.spycamera.SpyCamActivity;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Passes itself to FeedListAdapter as the IReplyBar, so list rows can open the shared reply bar.
 * It also receives pull-refresh events from FriendSpaceListView and keyboard-shown events from
 * FeedReplyBar.
 */
public class FriendSpaceFragment extends DigiBaseFragment implements IReplyBar, FriendSpaceListView.ListRefreshListener,
		FeedReplyBar.InputMethodStateListener {

	public static String TAG = "FollowFragment";

	public FeedReplyBar reply_bar;
	public ImageView foot_list_btn;
	/**
	 * Copied from the "isEnd" flag of the latest FeedListChanged bundle. UIcontroller cases 6, 7
	 * and 9 read it to pick the footer state, and FeedbackUIReceiver uses it to turn pull-up
	 * loading off.
	 */
	private boolean isEnd = false;

	// header
	private FriendSpaceListView mPullRefreshListView;

	/**
	 * Shares the list returned by FeedsManager.getShowingFeedList(); FeedbackUIReceiver swaps in
	 * the current list with setFeedList on every update.
	 */
	private FeedListAdapter listViewAdapter;
	private DigiAvatarImageView headAvatar;
	private TextView userNameTxt;
	private ImageViewNext headview_background;

	// first launch
	private View progressLayout;

	// footer view
	private View foot;
	private TextView foot_more;
	private ImageView foot_progress;
	private ImageView foot_list_end;

	// notification zone
	private LinearLayout zone_linear;
	private ImageViewNext news_bar_imgview;
	private TextView news_bar_text;
	/**
	 * New-posts banner: UIcontroller(19) shows it with a count, and clicking it hides it and
	 * resets that count.
	 */
	public LinearLayout linear_update;
	public TextView txt_update_num;

	/**
	 * Only index changes, in the type-19 branch of FeedbackUIReceiver, and it accumulates across
	 * broadcasts. Example: a first broadcast with 3 new feeds selects position 3, and a later one
	 * with 2 selects position 5, both at offset 0.
	 */
	private int index = 0, offsetY = 0;

	/**
	 * Placeholder shown when there are no posts; UIcontroller(1) installs it as the list's empty
	 * view.
	 */
	public View no_post;

	/**
	 * Casts the application context, so it depends on parentActivity having been set by the base
	 * fragment.
	 */
	public DigiApplication getApp() {
		return (DigiApplication) parentActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base class inflates the layout returned by getContentViewLayout, and every
		// findViewById below searches that root.
		View mRootView = super.onCreateView(inflater, container, savedInstanceState);

		// Init ListView
		mPullRefreshListView = (FriendSpaceListView) mRootView.findViewById(R.id.social_pull_refresh_list);
		mPullRefreshListView.setRefreshListener(this);
		listViewAdapter = new FeedListAdapter(parentActivity, FeedsManager.getInstance().getShowingFeedList(), this);
		linear_update = (LinearLayout) mRootView.findViewById(R.id.linear_update);
		linear_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the banner, redraws, jumps to the top and zeroes new_feeds_num, so the
				// next UIcontroller(19) keeps the banner hidden until new feeds arrive.
				linear_update.setVisibility(View.INVISIBLE);
				listViewAdapter.notifyDataSetChanged();
				mPullRefreshListView.setSelection(0);
				FeedNotiInfo.getSingleton().new_feeds_num = 0;
			}
		});
		txt_update_num = (TextView) mRootView.findViewById(R.id.text_update_num);
		progressLayout = mRootView.findViewById(R.id.progressLayout);
		// Stays visible until the first FeedListChanged broadcast that carries arguments hides it.
		progressLayout.setVisibility(View.VISIBLE);

		// header view
		View headView = inflater.inflate(R.layout.friend_space_head, null);
		mPullRefreshListView.addHeaderView(headView);
		// get header view's control
		headAvatar = (DigiAvatarImageView) headView.findViewById(R.id.fs_headicon);
		headview_background = (ImageViewNext) headView.findViewById(R.id.fs_headview_background);
		userNameTxt = (TextView) headView.findViewById(R.id.fs_username);

		// load default headicon
		headAvatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(MyUserInfo.getSingleton().getId()));
		// data
		setUserData(MyUserInfo.getSingleton());

		// set event
		headAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(parentActivity, Profile.class);
				i.putExtra("USER_ID", MyUserInfo.getSingleton().getId());
				parentActivity.startActivity(i);
			}
		});

		headview_background.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears MainFrameFragment's isUploadAvatar flag before the picture dialog opens.
				// Camera id 0 and mode 3 are passed through to SpyCamActivity.takePhoto.
				MainFrameFragment.getInstance().isUploadAvatar = false;
				selectPicture(0, 3);
			}
		});

		// notification zone
		zone_linear = (LinearLayout) headView.findViewById(R.id.zone_linear);
		news_bar_imgview = (ImageViewNext) headView.findViewById(R.id.friend_avatar);
		news_bar_text = (TextView) headView.findViewById(R.id.friend_name);

		// Hidden until setNewNoti receives a positive count.
		zone_linear.setVisibility(View.GONE);
		zone_linear.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parentActivity, Notifications.class);
				intent.putExtra("type", "notifications");
				startActivity(intent);
			}
		});

		// footer view
		foot = inflater.inflate(R.layout.pull_to_refresh_foot, null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot.findViewById(R.id.listview_foot_progress);
		foot_list_end = (ImageView) foot.findViewById(R.id.listview_end);

		mPullRefreshListView.addFooterView(foot);
		mPullRefreshListView.setAdapter(listViewAdapter);

		no_post = inflater.inflate(R.layout.no_post, null);
		View send_post = no_post.findViewById(R.id.send_post);
		no_post.setVisibility(View.GONE);
		((ViewGroup) mPullRefreshListView.getParent()).addView(no_post);
		send_post.setVisibility(View.VISIBLE);
		send_post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The album opens only when Utils.checkIsCardExist passes.
				if (Utils.checkIsCardExist(getActivity())) {
					Intent intent = new Intent(getActivity(), LocalAlbumActivity.class);
					startActivity(intent);
				}
			}
		});

		// set listview listener
		mPullRefreshListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the list dismisses the reply bar. Returning false leaves the
				// event to the list, so scrolling and clicks still work.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					hideReplyBar();
				return false;
			}
		});

		// reply bar
		reply_bar = (FeedReplyBar) mRootView.findViewById(R.id.reply_bar);
		reply_bar.initUI(this, getChildFragmentManager());
		reply_bar.setInputMethodListener(this);
		// Starts hidden; the showReplyBar overloads make it visible.
		reply_bar.setVisibility(View.GONE);

		foot_list_btn = (ImageView) mRootView.findViewById(R.id.page_button);
		foot_list_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshNewsListAndGotoTop();
			}
		});

		foot_list_btn.setVisibility(View.GONE);

		mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 滚动的时候调用
			 */

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// the go-to-top button is only shown once the list has scrolled away from the top
				if (firstVisibleItem == 0) {
					// firstVisibleItem counts the header too, so the button appears once the
					// header scrolls out of view. Visibility is checked first so that onScroll,
					// which fires for every scroll step, only changes the view when the state
					// flips.
					if (foot_list_btn.getVisibility() == View.VISIBLE) {
						foot_list_btn.setVisibility(View.GONE);
					}
				} else {
					if (foot_list_btn.getVisibility() != View.VISIBLE) {
						foot_list_btn.setVisibility(View.VISIBLE);
					}
				}

			}

			/**
			 * 滚动状态改变时调用
			 */

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		// Receiver
		createReceiver();

		return mRootView;
	}

	@Override
	public void onPause() {
		// Closes the reply bar and its input before the fragment leaves the screen.
		hideReplyBar();
		super.onPause();
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.social_listview_extend;
	}

	@Override
	public void onPullDownRefreshTriggered() {
		// Code 6 is also FeedbackUIReceiver's default type and the case UIcontroller treats as a
		// full-list update.
		FeedsManager.getInstance().loadData(6);
		// The sound plays on a separate thread so the pull gesture is not held up. The last
		// argument, 3, is passed as given.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Utils.playShortSound(parentActivity, R.raw.pull_ok, 3);
			}
		}).start();
	}

	@Override
	public void onPullUpRefreshTriggered() {
		FeedsManager.getInstance().loadData(7);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the first load; its result arrives through FeedbackUIReceiver, which also hides
		// progressLayout.
		FeedsManager.getInstance().loadData(6);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with RESULT_OK scrolls the list back to the top.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			mPullRefreshListView.setSelection(0);
		}
	}

	// Override method
	@Override
	public void showReplyBar(FeedBean feedBean) {
		reply_bar.setVisibility(View.VISIBLE);
		reply_bar.setFeedBean(feedBean);
	}

	@Override
	public void showReplyBar(FeedBean feedBean, long replyCommentId, UserBean replyUserBean) {
		// Besides the feed, this overload passes the comment id and user being replied to; the
		// next overload also says whether the keyboard should open.
		reply_bar.setVisibility(View.VISIBLE);
		reply_bar.setFeedBean(feedBean, replyCommentId, replyUserBean);
	}

	@Override
	public void showReplyBar(FeedBean feedBean, long replyCommentId, UserBean replyUserBean, Boolean isShowKeyBoard) {
		reply_bar.setVisibility(View.VISIBLE);
		reply_bar.setFeedBean(feedBean, replyCommentId, replyUserBean, isShowKeyBoard);
	}

	@Override
	public void onInputMethodShow(FeedBean feedBean) {
		// When the keyboard opens, the adapter is asked to align the row of the feed being replied
		// to.
		listViewAdapter.notifyAlginFeed(feedBean);
	}

	// Initial Receiver
	private class MyIconChangedReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.NotificationAvatarChanged;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			// Expects args[0] to be a Bundle. The avatar reloads only when the path is non-empty
			// and the group id is at least 0; a missing id reads as -1 and is ignored.
			if (args != null) {
				Bundle bundle = (Bundle) args[0];
				String localFilePath = bundle.getString(Notifications.NotiParam.LocalFilePath.name());
				if (localFilePath != null && !localFilePath.isEmpty()) {
					int localGroupId = bundle.getInt(Notifications.NotiParam.LocalGroupId.name(), -1);
					if (localGroupId >= 0) {
						if (headAvatar != null)
							headAvatar.loadFromDiskOrUrl(localGroupId, localFilePath, null);
					}
				}
			}
		}
	}

	private class MyUserBgChangedReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.NotificationUserBgChanged;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			// Same checks as the avatar receiver, applied to the header background image.
			if (args != null) {
				Bundle bundle = (Bundle) args[0];
				String localFilePath = bundle.getString(Notifications.NotiParam.LocalFilePath.name());
				if (localFilePath != null && !localFilePath.isEmpty()) {
					int localGroupId = bundle.getInt(Notifications.NotiParam.LocalGroupId.name(), -1);
					if (localGroupId >= 0) {
						if (headview_background != null)
							headview_background.loadFromDiskOrUrl(localGroupId, localFilePath, null);
					}
				}
			}
		}
	}

	private class UserInfoChangedReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.UserBean;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if (args != null) {
				Bundle bundle = (Bundle) args[0];

				// A missing id reads as 0. Another user's change only redraws the list, while the
				// signed-in user's change reloads the header through setUserData.
				int tempUserId = bundle.getInt(UserBean.UpdateUI_Param.UserId.name(), 0);

				if (tempUserId != MyUserInfo.getSingleton().getId()) {
					setListView();
				} else {
					setUserData(MyUserInfo.getSingleton());
				}
			}
		}

	}

	// register receivers
	private void createReceiver() {
		// addUpdateViewReceiver comes from the base fragment. These nine receivers are what keep
		// this screen in step with FeedsManager, notifications and profile changes.
		addUpdateViewReceiver(new NewFeedReceiver());
		addUpdateViewReceiver(new NotiFeedsReceiver());
		addUpdateViewReceiver(new TabClickReceiver());
		addUpdateViewReceiver(new FeedbackUIReceiver());
		addUpdateViewReceiver(new RefreshReceiver());
		addUpdateViewReceiver(new UserInfoChangedReceiver());
		addUpdateViewReceiver(new MyIconChangedReceiver());
		addUpdateViewReceiver(new MyUserBgChangedReceiver());

		addUpdateViewReceiver(new ChangeTabReceiver());
	}

	/**
	 * receiver, for Tab Change
	 */
	class ChangeTabReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId getActionName() {

			return BroadcastId.ChangeTabInMainFrame;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {

			// Refreshes only when the list's first visible position is 0, so a list the user has
			// scrolled down is left where it is.
			if (mPullRefreshListView.getFirstVisiblePosition() == 0)
				refreshNewsListAndGotoTop();

		}
	}

	class NewFeedReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FollowNewFeedTips;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {

		}

	}

	// Social tab click receiver
	class TabClickReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.OnTabButtonClick;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if (id != null)
				switch (id) {
				case OnTabButtonClick:
					Bundle bundle = (Bundle) args[0];
					// Reacts only when the clicked tab's name in the bundle is "SOCIAL_FRAME".
					if (bundle.getString(MainFrameFragment.UpdateUI_Param.TabName.name()).equals("SOCIAL_FRAME")) {
						refreshNewsListAndGotoTop();
					}
					break;
				}
		}
	}

	// feed notification receiver
	class NotiFeedsReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.OnNetNotifyFeeds;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {
			if (id != null)
				switch (id) {
				case OnNetNotifyFeeds:
					// The count is read from the FeedNotiInfo singleton, not from the broadcast
					// arguments.
					int num = FeedNotiInfo.getSingleton().getNotiFeedNum();
					setNewNoti(num);
					break;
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
			if (id != null)
				switch (id) {
				case OnNetRefresh:
					setListView();
					break;
				}
		}
	}

	class FeedbackUIReceiver extends UIBroadcastCenterReceiver {
		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FeedListChanged;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {// update feed

			if (args != null) {
				// Any result, cached or not, ends the first-launch spinner.
				progressLayout.setVisibility(View.GONE);
				Bundle bundle = (Bundle) args[0];
				// Missing keys default to type 6, not at end, cached and no error.
				int type = bundle.getInt("type", 6);
				isEnd = bundle.getBoolean("isEnd", false);
				boolean isCache = bundle.getBoolean("isCache", true);
				boolean isError = bundle.getBoolean("isError", false);

				if (isError) {
					Toast.makeText(parentActivity, R.string.sending_fail, Toast.LENGTH_LONG).show();
				}

				// isEnd is assigned above before this call because UIcontroller branches on it.
				UIcontroller(type);

				if (isEnd) {
					mPullRefreshListView.setCanTriggerPullUpRefresh(false);
				} else {
					mPullRefreshListView.setCanTriggerPullUpRefresh(true);
				}

				// Gives the adapter the manager's current list before redrawing, in case the list
				// object was replaced.
				listViewAdapter.setFeedList(FeedsManager.getInstance().getShowingFeedList());

				setListView();

				// notifyRefreshFinish runs only for results not marked as cache.
				if (!isCache) {
					listViewAdapter.notifyRefreshFinish();
				}

				// Type 19 moves the selection down by the number of new feeds. Example: with index
				// 0 and 4 new feeds, the list selects position 4 at offset offsetY.
				if (type == 19) {
					index += FeedNotiInfo.getSingleton().getNotiFeedNum();
					mPullRefreshListView.setSelectionFromTop(index, offsetY);
					LogUtility.trace("FOLLOW_NEW_FEED:onReceive");
				}

			}

		}
	}

	// Initial UI Interface
	private void UIcontroller(int type) {
		// Maps a result type to UI state. 1 installs the empty view, 7 shows the loading footer, 8
		// shows the end marker, 9 falls back to the empty view once at the end, and 19 updates the
		// new-posts banner. Case 6 shows the notification zone, then picks 1, 7 or 8. Recursion
		// goes at most two levels: 6 calls 7 only when isEnd is false, so 7 then takes its loading
		// branch.
		switch (type) {
		case 1:
			mPullRefreshListView.setEmptyView(no_post);
			break;
		case 6:
			int noti_num = NotificationManager.getSingleton().getNotiSize();
			if (noti_num > 0) {
				setNewNoti(noti_num);
			}
			if (FeedsManager.getInstance().isEmpty()) {
				UIcontroller(1);
			} else if (!isEnd) {
				UIcontroller(7);
			} else {
				UIcontroller(8);
			}
			break;
		case 7:
			if (isEnd) {
				UIcontroller(8);
			} else {
				foot_list_end.setVisibility(View.GONE);
				// The loading text and spinner are set only when switching from hidden, so
				// repeated calls do not reset them.
				if (foot_more.getVisibility() != View.VISIBLE) {
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.app_loading);
					foot_progress.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 8:
			foot_more.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			foot_list_end.setVisibility(View.VISIBLE);
			break;
		case 9:
			if (isEnd) {
				UIcontroller(1);
			}
			break;
		case 19:
			int new_feed = FeedNotiInfo.getSingleton().getNotiFeedNum();
			// Example: 3 feeds uses the plural new_posts string with 3, and 1 uses new_post. Zero
			// hides the banner and resets its text to "0".
			if (new_feed > 0) {
				linear_update.setVisibility(View.VISIBLE);
				if (new_feed > 1) {
					txt_update_num.setText(getString(R.string.new_posts, new_feed));
				} else {
					txt_update_num.setText(getString(R.string.new_post, new_feed));
				}
			} else {
				linear_update.setVisibility(View.GONE);
				txt_update_num.setText("0");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A positive count fills the zone with the last notification's image and a singular or plural
	 * message, shows it and redraws the list. Zero or a negative count hides the zone.
	 */
	private void setNewNoti(int num) {
		if (num > 0) {
			String icon_url = FeedNotiInfo.getSingleton().getLastNotificationImgUrl();
			String text;
			if (num == 1) {
				text = getString(R.string.feed_one_message, num);
			} else {
				text = getString(R.string.feed_multi_messages, num);
			}
			news_bar_imgview.loadFromDiskOrUrl(icon_url, null);
			news_bar_text.setText(text);
			if (zone_linear.getVisibility() == View.GONE) {
				zone_linear.setVisibility(View.VISIBLE);
			}
			setListView();
		} else {
			zone_linear.setVisibility(View.GONE);
		}
	}

	public void setUserData(UserBean ub) {
		// For the signed-in user, locally saved avatar and background files win over URLs, and a
		// non-zero compareTo("") means a path is set. Without a saved background file and with an
		// empty backgroud, the current background is left as it is. For other users only the URLs
		// on the bean are used. The name is set in both cases.
		if (ub.getId() == MyUserInfo.getSingleton().getId()) {

			String tmpAvatarPath = MyUserInfo.getSingleton().getMyIconFilePath();
			if (tmpAvatarPath.compareTo("") != 0) {
				headAvatar.loadFromDiskOrUrl(tmpAvatarPath);
			} else {
				headAvatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(MyUserInfo.getSingleton().getId()));
				String avatarUrl = MyUserInfo.getSingleton().getProfile_image_url2();
				if (avatarUrl != null)
					headAvatar.loadFromDiskOrUrl(avatarUrl);
			}

			String tmpUserBgPath = MyUserInfo.getSingleton().getMyUserBgFilePath();
			if (tmpUserBgPath.compareTo("") != 0) {
				headview_background.loadFromDiskOrUrl(tmpUserBgPath);
			} else if (ub.backgroud != null && !ub.backgroud.equals(""))
				headview_background.loadFromDiskOrUrl(ub.backgroud);

		} else {
			if (ub.profile_image_url2 != null)
				headAvatar.loadFromDiskOrUrl(ub.profile_image_url2, null);

			if (ub.backgroud != null && !ub.backgroud.equals(""))
				headview_background.loadFromDiskOrUrl(ub.backgroud);

		}
		userNameTxt.setText(ub.getName());

	}

	@Override
	public void hideReplyBar() {
		// Does nothing before reply_bar has been assigned.
		if (reply_bar != null) {
			reply_bar.hideReplyBar();
			reply_bar.setVisibility(View.GONE);
		}
	}

	/**
	 * Both dialog entries are plain strings, and the listener tells them apart by comparing the
	 * chosen value with those same strings. Both actions need MainFrameFragment's instance, which
	 * is passed to SpyCamActivity in place of this fragment, and both need Utils.checkIsCardExist
	 * to pass.
	 */
	private void selectPicture(final int cameraId, final int photoMakerMode) {
		final String strTakeAPhoto = getString(R.string.selectattach_camera);
		final String strChooseFromAlbum = getString(R.string.choose_from_album);

		String[] items = new String[] { strTakeAPhoto, strChooseFromAlbum };
		ListDialogListener listener = new ListDialogListener() {

			@Override
			public void onListItemSelected(String value, int number) {
				MainFrameFragment mf = MainFrameFragment.getInstance();
				if (mf == null) {
					return;
				}
				if (strTakeAPhoto.equals(value)) {
					if (Utils.checkIsCardExist(parentActivity)) {
						SpyCamActivity.takePhoto(mf, cameraId, photoMakerMode);
					}
				} else if (strChooseFromAlbum.equals(value)) {
					if (Utils.checkIsCardExist(parentActivity)) {
						SpyCamActivity.selectFromAlbum(mf);
					}
				}
			}
		};
		ListDialogFragment.show(parentActivity.getSupportFragmentManager(), null, items, listener);
	}

	/**
	 * Creates and attaches the adapter if none exists; otherwise it only asks the existing one to
	 * redraw.
	 */
	private void setListView() {
		if (listViewAdapter == null) {
			listViewAdapter = new FeedListAdapter(parentActivity, FeedsManager.getInstance().getShowingFeedList(), this);
			mPullRefreshListView.setAdapter(listViewAdapter);
		} else
			listViewAdapter.notifyDataSetChanged();

	}

	private void refreshNewsListAndGotoTop() {
		if (mPullRefreshListView != null) {
			// The jump to position 0 happens only when the list has rows, including header and
			// footer; the refresh through showProgressAndRefresh runs either way.
			if (mPullRefreshListView.getCount() > 0) {
				mPullRefreshListView.setSelection(0);
			}
			mPullRefreshListView.showProgressAndRefresh();
		}
	}
}
