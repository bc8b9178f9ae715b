/*
 * Shows one post and its comments in a single list, with the post itself (image, avatar, like
 * widgets, text, voice button) added as the list's header above one row per comment. onCreate
 * wires the views, then intiPostBean reads the intent extras, draws any cached PostBean through
 * updateUI, and asks the server for fresh detail, which updateUI draws again. Nearly all reads go
 * through getPost(), so a repost shows its original's data. Likes, comment counts, paging, the
 * play count and deletion come back as messages to uiHandler, or to the adapter's own handler for
 * comment rows. More comments are requested on scroll-state changes until message 8 sets isEnd.
 */
package com.fenlabex.view.post;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.CommentBean;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.LoginInfo.AccountType;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.constant.UserDataType;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.task.FollowTask;
import com.fenlabex.task.GetPostDetailTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.task.TwitterLoginTask;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.DigiLinkableNotifyReceiver;
import com.fenlabex.utils.LikeUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.AsyncImageLoader.ImageCallback;
import com.fenlabex.view.modules.MyPlayBtn;
import com.fenlabex.view.modules.PostReplyBar;
import com.fenlabex.view.modules.event.ISingleDoubleClick;
import com.fenlabex.view.modules.event.SingleDoubleClick;
import com.fenlabex.view.profile.Profile;
import com.fenlabex.view.social.CityHot;
import com.global.context.helper.GlobalContextHelper;

import java.util.Iterator;

import net.frakbot.imageviewex.ImageViewNext;

public class PostDetail extends DigiBaseActivity {
	/**
	 * Both covers start INVISIBLE in onCreate; updateUI shows the privacy cover for privacy-4
	 * posts whose author the viewer doesn't follow, and followUser hides it again after a
	 * successful follow.
	 */
	public RelativeLayout post_privacy_cover, post_family_cover;
	public RelativeLayout post_container;
	public RelativeLayout text_container;
	private Button btn_privacy_follow;
	private ImageViewNext privacy_head_icon;
	private TextView privacy_name_txt;
	/**
	 * Lets updateUI lay out the image-or-text part of the header on its first render only;
	 * intiPostBean clears it after drawing a cached post, so a post with nothing cached gets that
	 * layout from the server render instead.
	 */
	boolean isFirst = true;
	/**
	 * Read once in onCreate; it gates comment paging, the settings menu, the link receiver, the
	 * comment operations on each row and the server fetch.
	 */
	boolean isLogin = true;
	/**
	 * Set by message 8 and cleared by message 7; while it is true, scrolling no longer asks the
	 * post for more comments.
	 */
	boolean isEnd = false;
	private String postId;
	/**
	 * Id handed to GetPostDetailTask; it falls back to postId when REPOST_ID is absent or empty.
	 */
	private String rePostId;
	private int source = 0;

	public ImageViewNext post_img;
	public LinearLayout detailHeader;
	public ImageView like_icon, lbs_icon;
	public TextView like_num_txt, lbs_txt;
	public MyPlayBtn post_play_btn;
	public View layout_comment_num;
	public int imgH;
	public View helper;
	public ImageViewNext post_avatar;
	public TextView post_name_like, post_name_like2, post_play_count, post_time,
			post_txt, reply_title;
	public ListView reply_list;
	public CommentListAdapter replyListAdapter;
	public ImageView post_like_ico;
	public LinearLayout post_like_num_bg;
	public TextView post_like_num;
	public ImageView post_like_heart;
	public View post_like_num_click_layout;
	public ImageView post_setting, post_setting_txt, post_share_ico;
	private View foot;
	private ImageView foot_progress;
	private TextView foot_more;
	/**
	 * Filled from message 1501 on the adapter's handler, which a comment row sends to choose whom
	 * a reply addresses; at_view then shows "@:" and the name.
	 */
	public String replyName, replyOriginName, replyId;
	public PostReplyBar reply_bar;
	public String replyCommentId;
	public PostBean postBean;
	public Dialog progressDlg;
	private ReportDialog report;
	public MyLikeList like_list;

	public LinearLayout at_view;
	private ImageView at_view_del;
	private TextView at_view_txt;

	/**
	 * Returns the retweeted status when there is one and postBean otherwise, and is null only
	 * while postBean is null. Most callers dereference the result at once, so they must run after
	 * postBean is set.
	 */
	public PostBean getPost() {
		return postBean == null ? null
				: postBean.retweeted_status == null ? postBean
						: postBean.retweeted_status;
	}

	/**
	 * A failed dismiss only prints its trace. The field is nulled so that showProcessDlg will
	 * build a new dialog next time.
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
	 * Builds at most one dialog; cancelling it runs removeProgressDlg, so the field never keeps a
	 * dismissed dialog.
	 */
	private void showProcessDlg() {
		if (progressDlg == null) {
			progressDlg = DialogBuilder.showProgress(this,
					getString(R.string.app_tip),
					getString(R.string.app_waiting), true,
					new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
						}
					});
		}
	}

	private void updateLikeView() {
		like_num_txt
				.setText(getPost().favorate_num_int == 0 ? "Like"
						: getPost().favorate_num);
		// The default background and a visible heart are set first so each branch below only
		// overrides them; without this, the look left by an earlier like state would stay.
		// Example: an unliked post with 0 likes gets like_one, a hidden heart, "Like" and an empty
		// count; a liked post with 12 gets liked_num and the numConvert form of "12".
		post_like_num_bg.setBackgroundResource(R.drawable.like_bg);
		post_like_heart.setVisibility(View.VISIBLE);

		if (getPost().favorited) {
			post_like_heart.setBackgroundResource(R.drawable.liked_num);
			like_icon.setBackgroundResource(R.drawable.liked_num_text);

		} else {
			like_icon.setBackgroundResource(R.drawable.like_num_text);
			if (getPost().favorate_num_int > 0) {
				post_like_heart.setBackgroundResource(R.drawable.like_num);
			} else {
				post_like_num_bg.setBackgroundResource(R.drawable.like_one);
				post_like_heart.setVisibility(View.INVISIBLE);
			}

		}
		like_num_txt
				.setText(getPost().favorate_num_int == 0 ? "Like" : Utils
						.numConvert(getPost().favorate_num));
		post_like_num
				.setText(getPost().favorate_num_int > 0 ? Utils
						.numConvert(getPost().favorate_num) : "");
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.post_detail;
	}

	/**
	 * Sends a FollowTask for the post's author with the argument 1. A status of 0 or more hides
	 * the privacy cover and marks the author as followed; a negative status only shows the
	 * request-sent toast; a reply with no status changes nothing.
	 */
	private void followUser() {
		if (getPost() != null) {
			if (getPost().userBean == null)
				return;
			new FollowTask(getApplication(), getPost().userBean.getId() + "", 1)
					.execute(new ITaskResultListener() {
						public void onResult(FastJSONObject obj) {
							if (obj == null
									|| ERROR_CODE.hasSystemErrorCode(obj)) {
								DialogBuilder.showToast(R.string.failed);
								return;
							}

							if (obj.has("status")) {
								if (obj.optInt("status") > -1) {
									if (post_privacy_cover.getVisibility() != View.GONE)
										post_privacy_cover
												.setVisibility(View.GONE);
									getPost().userBean.isFollow = 1;
								} else {
									DialogBuilder
											.showToastCenter(R.string.request_sent);
								}
							}
						}
					});
		}

	}

	/**
	 * initUI must run first because it creates reply_bar, the list and the header views.
	 * intiPostBean must run last because updateUI uses every view, including the ones looked up
	 * below.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLogin = LoginInfo.getSingleton().isAuthorized();

		this.initUI();

		this.setIsEnableGesture(false);

		post_privacy_cover = (RelativeLayout) this
				.findViewById(R.id.post_privacy_cover);
		// Both covers start hidden, and updateUI decides later whether to show them.
		post_privacy_cover.setVisibility(View.INVISIBLE);

		post_family_cover = (RelativeLayout) this
				.findViewById(R.id.post_family_cover);
		post_family_cover.setVisibility(View.INVISIBLE);

		btn_privacy_follow = (Button) this
				.findViewById(R.id.btn_privacy_follow);
		privacy_head_icon = (ImageViewNext) this.findViewById(R.id.avatar);
		privacy_name_txt = (TextView) this.findViewById(R.id.privacy_name_txt);
		lbs_icon = (ImageView) this.findViewById(R.id.lbs_icon);
		lbs_txt = (TextView) this.findViewById(R.id.lbs_txt);

		text_container = (RelativeLayout) this
				.findViewById(R.id.text_container);

		like_icon = (ImageView) this.findViewById(R.id.like_icon);
		post_setting_txt = (ImageView) this
				.findViewById(R.id.post_setting_txt);
		like_num_txt = (TextView) this.findViewById(R.id.like_num_txt);
		like_num_txt.setOnClickListener(likeIcoClick);
		like_icon.setOnClickListener(likeIcoClick);
		post_setting_txt.setOnClickListener(settingClick);

		btn_privacy_follow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				followUser();
			}
		});
		this.intiPostBean();
	}

	public void onDestroy() {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		super.onDestroy();
	}

	class getItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d("OnItemClickListener", "arg2: " + position + "arg3: " + id);
		}
	}

	protected void onResume() {
		super.onResume();
		initNotificationService();// 消息通知接收service
	}

	/**
	 * Stops and discards any reply recording, and removes the link receiver, so URL-span clicks
	 * only reach this screen while it is resumed.
	 */
	protected void onPause() {
		super.onPause();
		reply_bar.forceStopRecord();
		reply_bar.clearFocus();
		unInitNotificationService();
		if (reply_bar != null)
			reply_bar.breakRecordAudio();
	}

	/**
	 * Claims the gesture only while reply_bar is recording and reports that this touch point
	 * should not stop the recording; otherwise the event is left for normal handling.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		boolean ret = reply_bar.isRecording()
				&& !reply_bar.isShouldStopRecord((int) event.getRawX(),
						(int) event.getRawY());
		return ret;
	}

	private void initUI() {
		at_view = (LinearLayout) this.findViewById(R.id.at_view);
		at_view_del = (ImageView) this.findViewById(R.id.at_view_del);
		at_view_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				at_view.setVisibility(View.GONE);
			}
		});
		at_view_txt = (TextView) this.findViewById(R.id.at_view_txt);

		post_setting = (ImageView) this.findViewById(R.id.post_setting);
		reply_bar = (PostReplyBar) this.findViewById(R.id.reply_bar);

		reply_bar.initUI(this, this.getSupportFragmentManager());

		reply_list = (ListView) this.findViewById(R.id.reply_list);
		reply_list.setScrollingCacheEnabled(false);

		reply_list.setOnScrollListener(new OnScrollListener() {
			// Runs on each scroll-state change, not on every scrolled pixel. When updateReplyList
			// returns 1, message 8 hides the footer and sets isEnd, so no further pages are
			// requested.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isLogin && !isEnd) {
					PostBean pb = getPost();
					if (pb.updateReplyList(PostDetail.this,
							updateCommentListListener) == 1) {
						uiHandler.sendEmptyMessage(8);
					}
					reply_bar.resetUI();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// header start

		detailHeader = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.post_detail_header, null);

		// The header is inflated with no parent and becomes the list's header below, so it scrolls
		// together with the comments.
		post_img = (ImageViewNext) detailHeader.findViewById(R.id.post_img);
		post_like_num = (TextView) detailHeader
				.findViewById(R.id.post_like_num);
		post_like_num_click_layout = detailHeader
				.findViewById(R.id.post_like_num_click_layout);
		post_like_num_bg = (LinearLayout) detailHeader
				.findViewById(R.id.post_like_bg);
		post_like_heart = (ImageView) detailHeader
				.findViewById(R.id.post_like_heart);
		post_play_btn = (MyPlayBtn) detailHeader
				.findViewById(R.id.post_play_btn);
		post_play_btn.initUIBIG();
		// The play button reports plays to uiHandler, where message 2005 rewrites the play-count
		// text.
		post_play_btn.needToUpdatePlayCount = true;

		post_play_btn.setUpdatePlayCountHandler(uiHandler);
		post_avatar = (ImageViewNext) detailHeader
				.findViewById(R.id.post_avatar);
		post_time = (TextView) detailHeader.findViewById(R.id.post_time);
		post_name_like = (TextView) detailHeader
				.findViewById(R.id.post_name_like);
		post_name_like2 = (TextView) detailHeader
				.findViewById(R.id.post_name_like2);
		post_play_count = (TextView) detailHeader
				.findViewById(R.id.post_play_count);
		post_like_ico = (ImageView) detailHeader
				.findViewById(R.id.post_like_ico);
		post_txt = (TextView) detailHeader.findViewById(R.id.post_txt);
		post_txt.setTextSize(14);
		post_txt.setClickable(true);
		post_txt.setMovementMethod(LinkMovementMethod.getInstance());

		layout_comment_num = detailHeader
				.findViewById(R.id.layout_comment_num);
		reply_title = (TextView) detailHeader.findViewById(R.id.reply_title);

		helper = detailHeader.findViewById(R.id.helper);

		// This reassigns post_setting to the header's view, replacing the earlier lookup; the
		// header view is the one that gets settingClick.
		post_setting = (ImageView) detailHeader.findViewById(R.id.post_setting);
		post_setting.setOnClickListener(settingClick);

		this.post_img.setOnClickListener(this.singleDoubleClick);
		post_like_num_click_layout.setOnClickListener(likeIcoClick);

		// The image starts as a screen-width square, and helper is 27dp shorter; updateUI
		// recomputes both from the post's real size.
		post_img.getLayoutParams().height = GlobalContextHelper.getSingleton()
				.getScreenWidth();

		helper.getLayoutParams().height = GlobalContextHelper.getSingleton()
				.getScreenWidth() - Utils.dipToInt(getApp(), 27);

		like_list = (MyLikeList) detailHeader.findViewById(R.id.like_list);
		// Opens the like list for getPost().id, which is the original's id when the post is a
		// repost.
		like_list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getPost() != null) {
					Intent intent = new Intent(PostDetail.this,
							PostLikeList.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("POST_ID", getPost().id);
					intent.putExtras(mBundle);
					startActivity(intent);
				}

			}
		});

		post_share_ico = (ImageView) detailHeader
				.findViewById(R.id.post_share_ico);
		post_container = (RelativeLayout) detailHeader
				.findViewById(R.id.post_container);
		// The header is added before updateUI sets the adapter. It occupies list position 0, so
		// the comment at index i sits at list position i + 1, which the adapter's scroll check
		// relies on.
		reply_list.addHeaderView(detailHeader);

		foot = this.getLayoutInflater().inflate(R.layout.pull_to_refresh_foot,
				null);
		foot_more = (TextView) foot.findViewById(R.id.listview_foot_more);
		foot_progress = (ImageView) foot
				.findViewById(R.id.listview_foot_progress);
		reply_list.addFooterView(foot);

		// A touch-down anywhere on the list hides the reply bar; returning false lets the list
		// still scroll and take clicks.
		reply_list.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					reply_bar.hideReplyBar();
				}
				return false;
			}
		});
	}

	/**
	 * For request codes 2013 to 2015, the result must carry a non-empty oauth_token and
	 * oauth_token_secret. Codes 2014 and 2015 stop after that check, so only 2013 marks the login
	 * unauthorised, sets the Twitter account type and runs TwitterLoginTask with the token pair.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			break;
		case 2013:
		case 2014:
		case 2015:
			if (data != null) {
				String tw_token = data.getStringExtra("oauth_token");
				String tw_secret = data.getStringExtra("oauth_token_secret");
				if (tw_token != null && tw_token.length() > 0
						&& tw_secret != null && tw_secret.length() > 0) {
					if (requestCode == 2014)
						return;

					if (requestCode == 2015) {
						return;
					}

					LoginInfo info = LoginInfo.getSingleton();
					info.setAuthorized(false);
					info.setAccoutType(AccountType.Twitter);
					TwitterLoginTask task = new TwitterLoginTask(this);
					task.execute(new String[] { tw_token, tw_secret });
				}
			}
			break;
		default:
		}
	}

	/**
	 * Replaces the whole screen with the deleted-post view; the reply bar is both hidden and
	 * blocked from sending.
	 */
	private void showPostDeleteView() {
		reply_list.setVisibility(View.GONE);
		findViewById(R.id.post_del).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.post_del_img))
				.setImageResource(R.drawable.tip_delete);
		reply_bar.setDisableSend(true);
		reply_bar.setVisibility(View.GONE);
	}

	/**
	 * Rows read getPost().commentList live, with no copy, so after that list changes a
	 * notifyDataSetChanged is enough.
	 */
	class CommentListAdapter extends BaseAdapter {
		private Context context;

		public CommentListAdapter(Context context) {
			listContainer = LayoutInflater.from(context);
			this.context = context;
		}

		public DigiApplication getApp() {
			return (DigiApplication) context.getApplicationContext();
		}

		protected LayoutInflater listContainer;
		protected int curIndex = 0;

		/**
		 * Each row gets this handler through setViewUpdateHandler, so comment rows report back
		 * here rather than to the activity's handler.
		 */
		public Handler uiHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1500:
					int num = 0;
					// A missing or non-numeric comment_num leaves the count at 0, which hides the
					// comment-count row.
					try {
						String numStr = PostDetail.this.getPost().comment_num;
						num = Integer.parseInt(numStr);
					} catch (Exception er) {
					}
					updateCommentNumUI(num);
					CommentListAdapter.this.notifyDataSetChanged();
					try {
						boolean visiable = msg.getData().getBoolean(
								"COMMENT_VISIABLE");
						String postId = msg.getData().getString("COMMENT_ID");

						int position = -1;
						// The loop keeps the last index whose id matches COMMENT_ID, and -1 if
						// none matches.
						for (int i = 0; i < PostDetail.this.getPost().commentList.size(); i++) {
							if (PostDetail.this.getPost().commentList.get(i).id.equals(postId)) {
								position = i;
							}
						}
						Log.i("digi", "pos=" + position + " lastPos="
								+ reply_list.getLastVisiblePosition()
								+ " visiable=" + visiable);
						// Because of the header, the comment at index i appears at list position i
						// + 1. The scroll of 40dp over 500ms happens only when the comment is the
						// last visible row or the one above it, and only if it was made visible.
						// Example: with lastVisible 6, the indexes that qualify are 5 and 4. Any
						// exception simply skips the scroll.
						if ((position == reply_list.getLastVisiblePosition() - 1 || position == reply_list
								.getLastVisiblePosition() - 1 - 1)
								&& visiable) {
							reply_list
									.smoothScrollBy(
											Utils.dipToInt(PostDetail.this.getApplicationContext(),
													40), 500);
						}
					} catch (Exception er) {

					}
					break;
				case 1501:
					Bundle b = msg.getData();

					String id = b.getString("ID");
					String name = b.getString("NAME");
					String originName = b.getString("ORIGIN_NAME");
					String commentId = b.getString("COMMENT_ID");
					// The reply target fields change only when the bundle passes this check; the
					// "@:" bar is shown either way, using whatever replyName then holds.
					if (b != null && !b.equals("")) {
						replyId = id;
						replyName = name;
						replyOriginName = originName;
						replyCommentId = commentId;
					}
					at_view_txt.setText("@:"+replyName);
					at_view.setVisibility(View.VISIBLE);
					CommentListAdapter.this.notifyDataSetChanged();
					break;
				default:
					break;
				}
				return false;
			}
		});

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			curIndex = position;
			if (view == null) {
				ViewHolder holder = new ViewHolder();
				view = new MyReplyItem(context);
				holder.replyItem = new MyReplyItem(context);
				view.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) view.getTag();
				resetViewHolder(holder);
			}

			CommentBean cb = getPost().commentList.get(position);
			((MyReplyItem) view).isMyPost = (getPost().userBean.getId() == LoginInfo
					.getSingleton().getId());
			((MyReplyItem) view).isPosterComment = (getPost().userBean.getId() == cb.userBean
					.getId());
			((MyReplyItem) view).initData(getPost());
			((MyReplyItem) view).initData(cb);
			((MyReplyItem) view).setViewUpdateHandler(uiHandler);
			((MyReplyItem) view).canShowCommentOpreate = isLogin;
			return view;
		}

		private void resetViewHolder(ViewHolder listItemView) {
			listItemView.replyItem.resetView();
		}

		@Override
		public int getCount() {
			// Returns 0 while the post has no comment list yet, so the list shows only its header
			// and footer.
			return getPost().commentList == null ? 0 : getPost().commentList
					.size();
		}

		@Override
		public CommentBean getItem(int position) {
			return getPost().commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public final class ViewHolder {
			public MyReplyItem replyItem;
		}
	}

	/**
	 * Receives messages from PostBean.like and unLike, the play button and the report dialog, all
	 * of which are handed this handler. updateUI and the scroll listener use it to drive the
	 * footer.
	 */
	public Handler uiHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1506:
				// The iterator's remove drops every like entry with the current user's id without
				// a concurrent-modification error. The like list and the heart are then redrawn,
				// and the unlike is recorded in SocialManager.
				Iterator<UserBean> iter = getPost().likeList.iterator();
				while (iter.hasNext()) {
					UserBean ub = iter.next();
					if (ub.getId() == MyUserInfo.getSingleton().getId()) {
						iter.remove();
					}
				}

				like_list.initData(getPost(), PostDetail.this);
				updateLikeView();

				SocialManager.getInstance().manageUserData(UserDataType.UNLIKE,
						getPost().getIdInt());
				break;

			case 1505:
				// Puts the current user at the front of the like list before redrawing it and the
				// heart.
				getPost().likeList.add(0, MyUserInfo.getSingleton()
						.getUserBean());

				like_list.initData(getPost(), PostDetail.this);
				updateLikeView();
				break;

			// The footer is hidden and its animation stopped only if it is showing, but isEnd is
			// set in every case.
			case 8:
				if (foot_more.getVisibility() == View.VISIBLE) {
					foot_more.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					((AnimationDrawable) foot_progress.getBackground()).stop();
				}

				isEnd = true;
				break;
			// updateUI sends this on every render, so each render shows the loading footer again
			// and turns paging back on.
			case 7:
				if (foot_more.getVisibility() != View.VISIBLE) {
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.app_loading);
					foot_progress.setVisibility(View.VISIBLE);
					((AnimationDrawable) foot_progress.getBackground()).start();
				}
				isEnd = false;
				break;
			// Refreshes the rows, jumps back to the top if needed, and recounts the comments.
			case 1515:
				replyListAdapter.notifyDataSetChanged();
				if (reply_list.getFirstVisiblePosition() != 0)
					reply_list.setSelection(0);
				int commentNum = 0;
				try {
					String numStr = getPost().comment_num;
					commentNum = Integer.parseInt(numStr);
				} catch (Exception er) {
				}
				updateCommentNumUI(commentNum);
				break;
			case 100:
				int num = 0;
				try {
					String numStr = getPost().comment_num;
					num = Integer.parseInt(numStr);
				} catch (Exception er) {

				}

				updateCommentNumUI(num);
				replyListAdapter.notifyDataSetChanged();
				break;
			case 1500:
				replyListAdapter.notifyDataSetChanged();
				break;
			// Records the deletion in SocialManager and closes the screen.
			case Constant.HANDLER_POST_DEL:
				SocialManager.getInstance().manageUserData(
						UserDataType.DEL_POST, getPost().getIdInt());
				PostDetail.this.finish();
				break;
			// Example: a play_num of 1 shows "1 Play" and 3 shows "3 Plays".
			case 2005:
				post_play_count.setText(getPost().play_num
						+ (getPost().play_num == 1 ? " Play" : " Plays"));
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Set on post_img. A single tap hides the reply bar; a double tap animates a heart and likes
	 * the post only if it isn't liked yet, so a double tap never unlikes.
	 */
	SingleDoubleClick singleDoubleClick = new SingleDoubleClick(
			new ISingleDoubleClick() {
				public boolean onSingleClick(View v) {
					reply_bar.hideReplyBar();
					return false;
				}

				public boolean onDoubleClick(View v) {
					PostBean pb = getPost();
					if (pb != null && !pb.favorited) {
						LikeUtils.create(getApp().getApplicationContext())
								.startAnimHeart(v);
						pb.like(PostDetail.this, uiHandler);
					}
					return false;
				}
			});

	/**
	 * Toggles the like. On unlike, the screen records UNLIKE itself as well as passing uiHandler
	 * to unLike.
	 */
	View.OnClickListener likeIcoClick = new OnClickListener() {
		public void onClick(View v) {
			PostBean pb = getPost();
			if (pb != null) {
				if (!getPost().favorited) {
					getPost().like(PostDetail.this, uiHandler);
				} else {
					getPost().unLike(PostDetail.this, uiHandler);
					SocialManager.getInstance().manageUserData(
							UserDataType.UNLIKE, getPost().getIdInt());
				}
			}
		}
	};

	/**
	 * Passes postBean rather than getPost(), so for a repost the report dialog gets the repost
	 * itself; guests and a post not yet loaded are ignored.
	 */
	OnClickListener settingClick = new OnClickListener() {
		public void onClick(View v) {
			if (!isLogin)
				return;
			if (postBean == null)
				return;
			showReport(postBean);
		}
	};

	private DigiLinkableNotifyReceiver receiver = null;

	/**
	 * Handed to updateReplyList so that rows are redrawn when a new page of comments arrives.
	 */
	private ITaskResultListener updateCommentListListener = new ITaskResultListener() {
		public void onResult(FastJSONObject obj) {
			replyListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Draws the whole post from getPost(), taking image size, image URLs and the privacy-cover
	 * owner from postBean. It runs once for a cached post and again after the server reply, so
	 * every step has to be safe to repeat. It needs postBean and the user beans to be non-null.
	 */
	private void updateUI() {
		// A null or empty cityInfoShow hides the location row; otherwise the label's tag holds
		// cityInfo, which showCityClick reads.
		if (getPost().cityInfoShow == null
				|| (getPost().cityInfoShow != null && getPost().cityInfoShow
						.equals(""))) {
			lbs_icon.setVisibility(View.GONE);
			lbs_txt.setVisibility(View.GONE);
		} else {
			lbs_icon.setVisibility(View.VISIBLE);
			lbs_txt.setVisibility(View.VISIBLE);

			lbs_txt.setText(getPost().cityInfoShow);

			lbs_txt.setTag(getPost().cityInfo);
			lbs_txt.setOnClickListener(showCityClick);
		}

		reply_bar.showDisableCommentView(!getPost().enable_comment);

		getSupportActionBar().setTitle(getPost().userBean.getName());

		// Only landscape images shrink: height = or_height × screenWidth / or_width. Example: a
		// 1080px screen and an 800×600 image give 600 × 1080 / 800 = 810. Square and portrait
		// images stay at full width, and the multiplication comes before the division to keep
		// integer precision.
		imgH = GlobalContextHelper.getSingleton().getScreenWidth();
		if (postBean.or_width > postBean.or_height) {
			imgH = postBean.or_height
					* GlobalContextHelper.getSingleton().getScreenWidth()
					/ postBean.or_width;
		}
		post_img.getLayoutParams().height = imgH;
		helper.getLayoutParams().height = (int) (imgH - Utils.dipToInt(
				getApp(), 27));
		// Runs on every render, so paging starts again even after an earlier message 8.
		uiHandler.sendEmptyMessage(7);
		// The adapter is created only once, after the header and footer were added in initUI.
		if (replyListAdapter == null) {
			replyListAdapter = new CommentListAdapter(this);
			reply_list.setAdapter(replyListAdapter);
		} else {
			replyListAdapter.notifyDataSetChanged();
		}

		post_avatar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoProfile((UserBean) v.getTag());
			}
		});

		post_avatar.setTag(postBean.userBean);
		// The default avatar chosen by the user id is shown first, then replaced with the image
		// loaded from disk or URL.
		post_avatar.setImageResource(DefaultAvatarUtils
				.getDefaultDrawableId(getPost().userBean.getId()));
		post_avatar.loadFromDiskOrUrl(getPost().userBean.profile_image_url2,
				null);

		post_name_like.setTag(getPost().userBean);
		post_name_like.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				gotoProfile((UserBean) v.getTag());
			}
		});

		post_time.setText(getPost().getTimeShow());

		String imgUrl = postBean.bmiddle_pic;
		// On the first render only, a post with no middle image shows the text container and hides
		// the image, settings and like-count widgets. Otherwise the big image is loaded with the
		// original URL and the screen bounds, and the callback sets the bitmap only if it is
		// non-null.
		if (isFirst) {
			if (imgUrl == null || imgUrl.equals("")) {
				this.post_container.setBackgroundResource(R.color.color_white);
				post_img.setVisibility(View.GONE);
				text_container.setVisibility(View.VISIBLE);
				post_setting.setVisibility(View.INVISIBLE);
				post_like_num.setVisibility(View.INVISIBLE);
				post_like_num_bg.setVisibility(View.INVISIBLE);
				post_like_heart.setVisibility(View.INVISIBLE);

			} else {
				final String imgUrlO = postBean.original_pic;

				AsyncImageLoader.getSingleton().loadDrawableBig(imgUrl,
						imgUrlO, post_img,
						GlobalContextHelper.getSingleton().getScreenWidth(),
						GlobalContextHelper.getSingleton().getScreenHeight(),
						true, new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageDrawable,
									ImageView imageView, String imageUrl) {
								if (imageDrawable != null)
									imageView.setImageBitmap(imageDrawable);
							}
						});
				this.post_container.setBackgroundResource(R.drawable.post_shadow);
				post_img.setVisibility(View.VISIBLE);
				text_container.setVisibility(View.GONE);

				post_setting.setVisibility(View.VISIBLE);
				post_like_num.setVisibility(View.VISIBLE);
				post_like_num_bg.setVisibility(View.VISIBLE);
				post_like_heart.setVisibility(View.VISIBLE);
			}

		}

		// Runs on every render, so a post without an image never gets the helper spacer, even
		// after the height set above.
		if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.equals("")) {
			helper.getLayoutParams().height = 0;
		}

		// Privacy values 0 to 4 pick the share icon; any other value leaves the icon as it was.
		// Only value 4 also decides the privacy cover.
		switch (getPost().privacy) {
		case 0:
			post_share_ico.setImageResource(R.drawable.ico_ran_lock);
			break;
		case 1:
			post_share_ico.setImageResource(R.drawable.ico_ran_public);
			break;
		case 2:
			post_share_ico.setImageResource(R.drawable.ico_ran_friends);
			break;
		case 3:
			post_share_ico.setImageResource(R.drawable.ico_ran_group);
			break;
		case 4:
			post_share_ico.setImageResource(R.drawable.ico_ran_fans);
			// The cover is shown when the viewer isn't the original author and isFollow is 0;
			// otherwise it is hidden, which is how a later render undoes it.
			if (postBean.getOrignalUserId() != LoginInfo.getSingleton().getId()
					&& postBean.userBean.isFollow == 0) {
				post_privacy_cover.setVisibility(View.VISIBLE);
				privacy_name_txt.setText(postBean.userBean
						.getDisplayName());
				Log.i("profile_image_url", postBean.userBean.toString());
				privacy_head_icon
						.setImageResource(DefaultAvatarUtils
								.getDefaultDrawableId(postBean.userBean
										.getId()));
				privacy_head_icon.loadFromDiskOrUrl(
						postBean.userBean.profile_image_url2, null);
			} else {
				if (post_privacy_cover.getVisibility() != View.GONE)
					post_privacy_cover.setVisibility(View.GONE);
			}
			break;
		}

		updateLikeView();
		if (getPost().voice_original == null) {
			post_play_btn.setVisibility(View.GONE);
		} else {
			post_play_btn.setVisibility(View.VISIBLE);
			post_play_btn.initData(getPost());
		}

		post_name_like.setText(getPost().userBean.getName());
		post_like_ico.setVisibility(View.INVISIBLE);
		post_name_like2.setVisibility(View.INVISIBLE);
		// The count is hidden for posts without voice or with 0 plays.
		if (getPost().voice_original == null || getPost().play_num == 0) {
			post_play_count.setVisibility(View.INVISIBLE);
		} else {
			post_play_count.setVisibility(View.VISIBLE);
			post_play_count.setText(getPost().play_num
					+ (getPost().play_num == 1 ? " Play" : " Plays"));
		}

		if (getPost().text == null || getPost().text.toString().equals("")) {
			post_txt.setVisibility(View.GONE);
		} else {
			post_txt.setVisibility(View.VISIBLE);
			post_txt.setText(getPost().text);
		}

		// If comment_num doesn't parse, the count falls back to 0, which hides the comment-count
		// row.
		int num = 0;
		try {
			String numStr = getPost().comment_num;
			num = Integer.parseInt(numStr);
		} catch (Exception er) {
		}

		updateCommentNumUI(num);
		// Only the post's owner sees the like list, and only when favorate_num is neither empty
		// nor "0"; in every other case it is GONE.
		if (LoginInfo.getSingleton().getId() != getPost().userBean.getId()
				|| getPost().favorate_num == null
				|| getPost().favorate_num.equals("")
				|| getPost().favorate_num.equals("0"))
			like_list.setVisibility(View.GONE);
		else {
			like_list.initData(getPost(), this);
		}

		// Only sensitive posts touch the family cover: it shows when the viewer isn't the author
		// and the family-safe setting is "1". Other posts keep the INVISIBLE state set in
		// onCreate.
		if (getPost().sensitive == 1) {
			if (postBean.getOrignalUserId() != LoginInfo.getSingleton().getId()
					&& (MyUserInfo.getSingleton().getFamily_safe()
							.equals("1"))) {
				post_family_cover.setVisibility(View.VISIBLE);
			} else {
				post_family_cover.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Negative counts are treated as 0, and 0 hides the row. A count of 1 uses reply_title_3, and
	 * any larger count uses reply_title_2 with the number, for example 5.
	 */
	private void updateCommentNumUI(int num) {
		if (num < 0)
			num = 0;
		layout_comment_num.setVisibility(View.VISIBLE);
		if (num == 0) {
			layout_comment_num.setVisibility(View.GONE);
			reply_title.setText("");
		} else if (num == 1) {
			reply_title.setText(getApp().getString(R.string.reply_title_3, num));
		} else {
			reply_title.setText(getApp().getString(R.string.reply_title_2, num));
		}
	}

	/**
	 * A null bean, for example an untagged view, does nothing.
	 */
	private void gotoProfile(UserBean ub) {
		if (ub != null) {
			Intent i = new Intent(this, Profile.class);
			i.putExtra("USER_ID", ub.getId());
			startActivity(i);
		}
	}

	/**
	 * The dialog is built once with uiHandler and 2, then given the current post and the reply bar
	 * before each showing.
	 */
	private void showReport(PostBean postBean) {
		if (report == null)
			report = new ReportDialog(this, uiHandler, 2);

		report.init(postBean);
		report.setDisableCommentView(reply_bar);
		report.showReport();
	}

	/**
	 * Registers at most one receiver for link-span clicks, and only for a logged-in user; onPause
	 * removes it through unInitNotificationService.
	 */
	private void initNotificationService() {
		if (isLogin) {
			if (receiver == null) {
				receiver = new DigiLinkableNotifyReceiver(this);
				BroadcastCenter.getInstance().addObserver(receiver,
						BroadcastId.MyURLSpanClick);
			}
		}
	}

	private void unInitNotificationService() {
		if (receiver != null) {
			BroadcastCenter.getInstance().removeObserver(receiver,
					BroadcastId.MyURLSpanClick);
			receiver = null;
		}
	}

	/**
	 * A missing or empty POST_ID goes straight to the deleted view. A cached post is drawn at once
	 * and then refreshed from the server; with no cached post, only the server reply draws the
	 * screen. Privacy values other than 0 and 2 call setRightBtn.
	 */
	private void intiPostBean() {
		Bundle bundle = this.getIntent().getExtras();
		if (!bundle.containsKey("POST_ID")) {
			showPostDeleteView();
			return;
		}

		if (bundle.containsKey("SOURCE"))
			source = bundle.getInt("SOURCE");

		postId = bundle.getString("POST_ID");
		if (!Utils.isEmpty(postId)) {
			postBean = SocialManager.getInstance().getPost(postId);

			if (!bundle.containsKey("REPOST_ID"))
				rePostId = postId;
			else {
				rePostId = bundle.getString("REPOST_ID");
				if (Utils.isEmpty(rePostId))
					rePostId = postId;
			}

			if (postBean != null) {
				int privacy = postBean.privacy;
				if (privacy != 0 && privacy != 2) {
					setRightBtn();
				}
			}

			if (postBean != null) {
				// A cached post already marked deleted shows the deleted view without asking the
				// server.
				if (getPost().isDeleted) {
					showPostDeleteView();
				} else {
					updateUI();
					isFirst = false;
					getPostDetailFromServer();
				}
			} else {
				// With nothing cached, the progress dialog covers the wait until the server
				// callback removes it (a guest's, with no request, goes at once).
				showProcessDlg();
				getPostDetailFromServer();
			}
		} else {
			showPostDeleteView();
		}

	}

	/**
	 * A guest makes no request, so the progress dialog is closed here straight away.
	 */
	private void getPostDetailFromServer() {
		if (!isLogin) {
			removeProgressDlg();
			return;
		}

		new GetPostDetailTask(this, rePostId)
				.execute(new ITaskResultListener() {
					public void onResult(FastJSONObject result) {
						// A null reply or a system error code closes the dialog and shows the
						// error message as an alert.
						if (result == null
								|| ERROR_CODE.hasSystemErrorCode(result)) {
							removeProgressDlg();
							DialogBuilder.alert(PostDetail.this, ERROR_CODE
									.getSystemErrorMsg(getApp(), result),
									getString(R.string.app_tip));
							return;
						}
						try {
							// Only the first status is used: it is cached as a new post if none
							// was loaded, or merged into getPost() otherwise. Then the screen is
							// redrawn, and message 8 stops paging if the post's comment list is
							// already complete.
							if (result.has("statuses")) {
								FastJSONArray jsoArray = result
										.getJSONArray("statuses");
								if (jsoArray.length() > 0) {
									FastJSONObject jso = jsoArray
											.getJSONObject(0);
									if (postBean == null) { // 之前是从网络获取
										postBean = SocialManager.getInstance()
												.addCachePost(jso);
									} else { // 之前已经从本地数据获取到
										PostBean pb = getPost();
										pb.setJson(getApp(), jso);
									}

									updateUI();

									if (postBean != null
											&& postBean.isCommentListEnd()) {
										uiHandler
												.sendEmptyMessage(8);
									}
								} else {
									// An empty status list means the post is deleted, except for a
									// privacy-4 post whose author isn't followed, where nothing
									// changes and the privacy cover stays.
									if (getPost() != null
											&& getPost().privacy == 4
											&& getPost().userBean.isFollowed != 1) {

									} else {
										PostDetail.this.showPostDeleteView();
										if (getPost() != null)
											getPost().isDeleted = true;
									}
								}
							}
						} catch (Throwable e) {
							// Any throwable during parsing or drawing is only printed; the finally
							// block closes the dialog on every path past the error check.
							e.printStackTrace();

						} finally {
							removeProgressDlg();
						}
					}
				});

	}

	private void setRightBtn() {
	}

	/**
	 * Reads the city JSON from the label's tag. A null or empty object is ignored; otherwise its
	 * string form goes to CityHot as CITY_VAL.
	 */
	OnClickListener showCityClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FastJSONObject city_info = (FastJSONObject) v.getTag();
			if (city_info == null || city_info.length() < 1)
				return;

			Intent cityHotBtn = new Intent(PostDetail.this, CityHot.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("CITY_VAL", city_info.toString());
			cityHotBtn.putExtras(mBundle);
			startActivity(cityHotBtn);
		}
	};

	/**
	 * Together with setIsEnableGesture(false) in onCreate, this keeps swipe gestures off on this
	 * screen.
	 */
	@Override
	public boolean enableSwipeGesture() {
		return false;
	}

}
