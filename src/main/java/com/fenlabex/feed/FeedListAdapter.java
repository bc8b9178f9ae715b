/*
 * Turns a shared list of FeedBean posts into list rows in one of three layouts: text only, a
 * single picture, or a grid of up to nine pictures. getItemViewType picks the layout from how many
 * media items a feed has, and getView inflates the layout once per recycled row and stores its
 * holder in the row's tag. Each holder's fillViewHolder resets every view for the feed being
 * shown. The base holder fills the author, time, likes, comments, folded text and privacy, and the
 * subclasses then call it and lay out their media. The click listeners are shared by all rows and
 * read the FeedBean or UserBean from the clicked view's tag. They pass the action to FeedsManager,
 * the reply bar, the profile screen or the gallery activity.
 */
package com.fenlabex.feed;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.IReplyBar;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.multiplemedia.gallery.FeedImageGalleryActivity;
import com.fenlabex.multiplemedia.mediaitem.CommonMediaItem;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.VideoView;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.ui.dialog.ListDialogFragment;
import com.fenlabex.ui.dialog.ListDialogListener;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.ImageUtils;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.Profile;
import com.fenlabex.view.view.DigiAvatarImageView;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Iterator;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Rows are built by getView through the holder classes below, and the shared listeners act on
 * whatever object the clicked view carries as its tag.
 */
public class FeedListAdapter extends FriendSpaceListView.FriendSpcceListAdapter {
	/**
	 * Returned by getItemViewType; they must stay within 0..getViewTypeCount()-1 because ListView
	 * uses them to index its pools of recycled views.
	 */
	private static final int FEED_VIEW_TYPE_TEXT = 0;
	private static final int FEED_VIEW_TYPE_SINGLE_PIC = 1;
	private static final int FEED_VIEW_TYPE_MULTI_PIC = 2;
	
	// When true, the 'like' and 'comment' buttons are shown.
	private boolean isShowLike = true; 
	
	protected LayoutInflater listContainer;
	/**
	 * The caller's list object itself, not a copy: the delete confirmation removes entries from
	 * it, and notifyAlginFeed searches it.
	 */
	private ArrayList<FeedBean> feedList;
	private FragmentActivity activity;
	// get from the Fragment or Activity that the current ListView is attached of.
	private IReplyBar replyBar; 

	public FeedListAdapter(FragmentActivity activity,
			ArrayList<FeedBean> feedlist, IReplyBar parentFrag) {
		listContainer = LayoutInflater.from(activity);
		this.activity = activity;
		feedList = feedlist;
		replyBar = parentFrag;
	}
	
	/**
	 * isShowLike is read only in the FeedViewHolder constructor, so a change affects only rows
	 * inflated afterwards, not rows already built and being recycled.
	 */
	public void setShowLike(boolean isShowLike) {
		this.isShowLike = isShowLike;
	}	
	
	/**
	 * Offers privacy changes only for a sent feed whose author id equals the logged-in id. The
	 * options depend on the current value: privacy 1 offers only the private choice, 6 offers
	 * both, and any other value offers only the public choice.
	 */
	private void showPrivacyDialog(final FeedBean feed) {
    	if (feed.isSend == true) {
    		Resources res = GlobalContextHelper.getContext().getResources();
    		final String fStrAllFriend = res.getString(R.string.feed_set_as_public);
    		final String fStrOnlyMe    = res.getString(R.string.feed_set_as_privacy);
    		final String title = null;
    		
    		String[] items;
    		// The author is compared against LoginInfo here, while fillViewHolder uses MyUserInfo
    		// to decide whether the privacy icon is shown.
    		if (feed.authorUserBean.getId() == LoginInfo.getSingleton().getId()) {
    			if (feed.privacy == 1) {
	    			items = new String[] { fStrOnlyMe };
		    	} else if (feed.privacy == 6) {
		    		items = new String[] { fStrOnlyMe, fStrAllFriend };
		    	} else {
		    		items = new String[] { fStrAllFriend };
		    	}
	    		
	    		FragmentManager fm = activity.getSupportFragmentManager();
	    		ListDialogFragment.show(fm, title, items, new ListDialogListener() {
					
					@Override
					public void onListItemSelected(String value, int number) {
						// Any selection other than the two option strings leaves privacy
						// unchanged. The private choice stores privacy 4 and the public choice
						// stores 1.
						if (value != null) {
							if (value.equals(fStrOnlyMe)) {
								FeedsManager.getInstance().changePrivacy(feed, 4);
							} else if (value.equals(fStrAllFriend)) {
								FeedsManager.getInstance().changePrivacy(feed, 1);
							}
						}
					}
				});
    		}

	    }	
	}

	/**
	 * when the feedlist changed, call this function to set the new Arraylist.
	 * @param feedlist
	 */
	public void setFeedList(ArrayList<FeedBean> feedlist) {
		// This only replaces the reference that getCount, getView and deletion use, and it
		// triggers no refresh by itself.
		feedList = feedlist;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of FEED_VIEW_TYPE constants, or ListView may hand a row to the
		// wrong holder type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		FeedBean postBean = feedList.get(position);
		int len;
		// A non-null bmiddlePic counts as exactly one picture whatever mediaList holds. For
		// example, three media items plus bmiddlePic give type 1 (single picture), not the grid.
		if (postBean.bmiddlePic != null) {
			len = 1;
		} else {
			len = postBean.mediaList.size();
		
		}
		// The count maps as 0 to text, 1 to single picture, and 2 or more to the multi-picture
		// grid.
		if (len == 0) { 
			return FEED_VIEW_TYPE_TEXT;
		} else if (len == 1) {
			return FEED_VIEW_TYPE_SINGLE_PIC;
		} else {
			return FEED_VIEW_TYPE_MULTI_PIC;
		}
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FeedBean postBean = feedList.get(position);
		FeedViewHolder holder = null;
		// ListView only passes back a convertView that was created for the same view type, so the
		// holder taken from its tag matches this position's layout.
		if (convertView == null) {

			int type = getItemViewType(position);
			switch (type) {
				case FEED_VIEW_TYPE_TEXT:
					convertView = listContainer.inflate(R.layout.post_list_item_text_only, null);
					holder = new FeedViewHolder(convertView);
					break;
					
				case FEED_VIEW_TYPE_SINGLE_PIC:
					convertView = listContainer.inflate(R.layout.post_list_item_single_pic, null);
					holder = new SinglePicViewHolder(convertView);
					break;
					
				case FEED_VIEW_TYPE_MULTI_PIC:
					convertView = listContainer.inflate(R.layout.post_list_item_multi_pic,	null);
					holder = new MultiPicViewHolder(convertView);
					break;
					
				default:
					break;
			}
			// Storing the holder in the tag lets recycled rows skip every findViewById lookup.
			convertView.setTag(holder);
		} else {// 取出holder
			holder = (FeedViewHolder) convertView.getTag();
		}

		// Virtual dispatch runs the subclass version, which fills the shared parts through super
		// first and then the media.
		holder.fillViewHolder(postBean);

		return convertView;
	}
	
	
	/**
	 * Caches the views that all three layouts share. Because a holder is reused for many feeds,
	 * fillViewHolder has to set every state explicitly.
	 */
	private class FeedViewHolder {
		public DigiAvatarImageView post_avatar;
		public TextView post_name_like;
		public TextView post_time;
		public ImageView privacy_icon;
		public TextView post_delete_btn;
		public FeedTextView post_txt;
		public TextView desc_op_tv;
		public ImageView like_icon;
		public ImageView reply_ico;
		
		public TextView album_liked_list_tv;
		public LinearLayout album_list_fatherview;
		public View album_list_line ;
		public CommentListView album_comment_list_li;
		public CommentListAdapter replyListAdapter;
		
		public FeedViewHolder(View convertView) {
			
			post_avatar = (DigiAvatarImageView) convertView
					.findViewById(R.id.post_avatar);
			post_time = (TextView) convertView.findViewById(R.id.post_time);
			post_name_like = (TextView) convertView
					.findViewById(R.id.post_name_like);
			privacy_icon = (ImageView) convertView
					.findViewById(R.id.privacy_icon);
			desc_op_tv = (TextView) convertView.findViewById(R.id.desc_op_tv);
			post_txt = (FeedTextView) convertView.findViewById(R.id.post_txt);
			// Link spans inside the post text only respond to taps with a LinkMovementMethod; the
			// like list below is set up the same way.
			post_txt.setMovementMethod(LinkMovementMethod.getInstance());
            post_txt.setDescOp(desc_op_tv);
			post_delete_btn = (TextView) convertView.findViewById(R.id.post_delete_btn);
			like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
			album_list_fatherview = (LinearLayout) convertView
					.findViewById(R.id.album_list_fatherview);
			album_liked_list_tv = (TextView) convertView
					.findViewById(R.id.album_liked_list_tv);
			album_liked_list_tv.setMovementMethod(LinkMovementMethod
					.getInstance());
			album_list_line = convertView.findViewById(R.id.album_list_line);
			album_comment_list_li = (CommentListView) convertView
					.findViewById(R.id.album_comment_list_li);
			// Each holder owns its own comment adapter, which is rebound to whichever feed the row
			// shows.
			replyListAdapter = new CommentListAdapter(activity, replyBar);
			album_comment_list_li.setAdapter(replyListAdapter);
			
			reply_ico = (ImageView) convertView.findViewById(R.id.reply_ico);
			
			// This visibility is fixed when the holder is built; fillViewHolder never changes it.
			if (isShowLike) {
				like_icon.setVisibility(View.VISIBLE);
				reply_ico.setVisibility(View.VISIBLE);
			} else {
				like_icon.setVisibility(View.GONE);
				reply_ico.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Fills the row for postBean. Each conditional sets visibility in both branches so that a
		 * recycled row does not keep the previous feed's state.
		 */
		public void fillViewHolder(final FeedBean postBean) {
			if (postBean.authorUserBean != null) {
				post_name_like.setText(postBean.authorUserBean.getShowName());
				// The UserBean in the tag is what avatarOnClickListener reads to open the profile.
				post_name_like.setTag(postBean.authorUserBean);
				post_name_like.setOnClickListener(avatarOnClickListener);
				// The default avatar, chosen from the user id, is shown first and stays until the
				// large head image has loaded.
				post_avatar.setImageResource(DefaultAvatarUtils
						.getDefaultDrawableId(postBean.authorUserBean.getId()));
				post_avatar.loadFromDiskOrUrl(
						postBean.authorUserBean.getLargeHeadUrl(), null);
				post_avatar.setTag(postBean.authorUserBean);
				post_avatar.setOnClickListener(avatarOnClickListener);
			}
			
			// Delete is offered only for a sent feed whose author is the current user from
			// MyUserInfo.
			if ((postBean.authorUserBean != null)
					&& (postBean.isSend)
					&& (postBean.authorUserBean.getId() == MyUserInfo
							.getSingleton().getId())) {
				post_delete_btn.setVisibility(View.VISIBLE);
				post_delete_btn.setTag(postBean);
				post_delete_btn.setOnClickListener(deleteFeedOnClickListener);
			} else {
				post_delete_btn.setVisibility(View.GONE);
			}

			post_time.setText(postBean.getTimeShow());

			// When there are no likes and no comments, the whole likes/comments block is hidden.
			if ((postBean.likeList.size() <= 0)
					&& (postBean.commentList.size() <= 0)) {
				album_list_fatherview.setVisibility(View.GONE);
				album_comment_list_li.setVisibility(View.GONE);
			} else {
				album_list_fatherview.setVisibility(View.VISIBLE);
				// The separator line stays only when both likes and comments are present; each
				// branch below that finds an empty list clears it.
				boolean showline = true;
				if (postBean.likeList.size() > 0) {
					album_liked_list_tv.setVisibility(View.VISIBLE);
					ArrayList<MultiStyleText.MyURLSpan> userSpan = new ArrayList<MultiStyleText.MyURLSpan>();
					ArrayList<Point> userSpanPos = new ArrayList<Point>();
					// Builds a comma-separated list of names and records each name's start and end
					// offsets. For example, "Ann" and "Bo" give "Ann, Bo" with spans (0,3) and
					// (5,7).
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < postBean.likeList.size(); i++) {
						UserBean ub = postBean.likeList.get(i);
						String nameStr = ub.getName();
						// Each name's span carries "@" + user id + ":" + name as its target.
						MultiStyleText.MyURLSpan u = new MultiStyleText.MyURLSpan("@" + ub.getId() + ":"
								+ nameStr);
						u.setBold(false);
						userSpan.add(u);
						int len = sb.length();
						if (len == 0) {
							userSpanPos.add(new Point(len, len
									+ nameStr.length()));
							sb.append(nameStr);
						} else {
							// The separator is appended before the offset is taken, so the span
							// covers only the name and not the comma.
							sb.append(", ");
							userSpanPos.add(new Point(sb.length(), sb.length()
									+ nameStr.length()));
							sb.append(nameStr);
						}
					}
					SpannableString ss = new SpannableString(sb);
					int color = GlobalContextHelper.getContext().getResources()
							.getColor(R.color.color_txt_link);
					Iterator<MultiStyleText.MyURLSpan> it1 = userSpan.iterator();
					Iterator<Point> it2 = userSpanPos.iterator();
					// The two lists are filled together in the loop above, so they have the same
					// length and pair up in order.
					while (it1.hasNext() && it2.hasNext()) {
						MultiStyleText.MyURLSpan sp = it1.next();
						Point pt = it2.next();
						// Three spans go on each name: the clickable span, the link colour and a
						// 95% text size.
						ss.setSpan(sp, pt.x, pt.y,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(color), pt.x, pt.y,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new RelativeSizeSpan(0.95f), pt.x, pt.y,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					album_liked_list_tv.setText(ss);
				} else {
					album_liked_list_tv.setVisibility(View.GONE);
					showline = false;
				}
				if (postBean.commentList.size() > 0) {
					album_comment_list_li.setVisibility(View.VISIBLE);
					// The adapter is rebound to this feed. In the empty case it is set to null so
					// that comments from the row's previous feed are dropped.
					this.replyListAdapter.setFeedBean(postBean);
					this.replyListAdapter.notifyDataSetChanged();
				} else {
					album_comment_list_li.setVisibility(View.GONE);
					this.replyListAdapter.setFeedBean(null);
					this.replyListAdapter.notifyDataSetChanged();
					showline = false;
				}
				if (showline)
					album_list_line.setVisibility(View.VISIBLE);
				else
					album_list_line.setVisibility(View.GONE);
			}

			// The tagged feed is read by likeIcoClick. The icon always reflects isLike at bind
			// time.
			like_icon.setTag(postBean);
			like_icon.setOnClickListener(likeIcoClick);
			if (postBean.isLike == true) {
				like_icon.setImageResource(R.drawable.ic_feed_liked);
			} else {
				like_icon.setImageResource(R.drawable.ic_feed_like);
			}

			reply_ico.setTag(postBean);
			reply_ico.setOnClickListener(commentIcoClick);
			
			// The text is rebuilt only when this row last showed a different feed, judged by
			// FeedBean.equals against the tag. Rebinding the same feed keeps the current text
			// views.
			if (!postBean.equals(post_txt.getTag())) {
				post_txt.setTag(postBean);
				// A null or empty text hides both the text and its fold/unfold toggle.
				if (postBean.rawText == null || postBean.rawText.isEmpty()) {
					post_txt.setVisibility(View.GONE);
					desc_op_tv.setVisibility(View.GONE);
				} else {
					post_txt.setVisibility(View.VISIBLE);

					post_txt.setPostBean(postBean);

					SpannableString text = MultiStyleText
							.parsePlainTextToSpannable(postBean.rawText);
					// Bundles the feed and both views into the toggle's tag so that the listener
					// can flip them without any outer state.
					final ShowMoreClass tt1 = new ShowMoreClass();
					tt1.pb = postBean;
					tt1.txt = post_txt;
					tt1.txt_desc = desc_op_tv;
					desc_op_tv.setTag(tt1);

					post_txt.setText(text);
					// The fold state lives on the FeedBean, so it survives recycling. Expanded
					// shows up to 100 lines and folded shows 5.
					if (postBean.isShowAlltext == true) {
						post_txt.setMaxLines(100);
						desc_op_tv.setText(R.string.feed_moretext_fold);
					} else {
						post_txt.setMaxLines(5);
						desc_op_tv.setText(R.string.feed_moretext_unfold);
					}

					desc_op_tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ShowMoreClass tt2 = (ShowMoreClass) v.getTag();
							// Flips the feed's flag and updates the two views directly, without
							// notifying the adapter.
							tt2.pb.isShowAlltext = !tt2.pb.isShowAlltext;
							if (tt2.pb.isShowAlltext == true) {
								tt2.txt.setMaxLines(100);
								tt2.txt_desc.setText(R.string.feed_moretext_fold);
							} else {
								tt2.txt.setMaxLines(5);
								tt2.txt_desc.setText(R.string.feed_moretext_unfold);
							}
						}
					});
				}
			}

			// The privacy icon appears only on the current user's own posts: privacy 6 shows the
			// group icon, 4 the only-me icon, and any other value the friends icon. Tapping it
			// opens showPrivacyDialog.
			if ((postBean.authorUserBean != null)
					&& (postBean.authorUserBean.getId() == MyUserInfo
							.getSingleton().getId())) {
				privacy_icon.setTag(postBean);
				if (postBean.privacy == 6) {
					privacy_icon.setVisibility(View.VISIBLE);
					privacy_icon.setImageResource(R.drawable.ic_feed_group);
				} else if (postBean.privacy == 4) {
					privacy_icon.setVisibility(View.VISIBLE);
					privacy_icon.setImageResource(R.drawable.ic_feed_only_me);
				} else {
					privacy_icon.setVisibility(View.VISIBLE);
					privacy_icon.setImageResource(R.drawable.ic_feed_friends);
				}
				privacy_icon.setOnClickListener(privacy_click);
			} else {
				privacy_icon.setVisibility(View.GONE);
			}
			
			
		}
	}
	
	/**
	 * Grid holder with nine cells in three rows. Array index k stands for row (k/3)+1 and column
	 * (k%3)+1, matching the 11..33 suffixes of the view ids.
	 */
	private class MultiPicViewHolder extends FeedViewHolder {
		public LinearLayout post_img_multi_ll;
		public RelativeLayout[] post_img_multi_lls;
		public ImageViewNext[] post_img_multis;
		public RelativeLayout[] video_time_layouts;
		public TextView[] video_times;
		
		public LinearLayout fs_feed_ll_right_multi_image_sub_1_of_3;
		public LinearLayout fs_feed_ll_right_multi_image_sub_2_of_3;
		public LinearLayout fs_feed_ll_right_multi_image_sub_3_of_3;
		
		public MultiPicViewHolder(View convertView) {
			super(convertView);
            // Nine slots, one per grid cell; every loop below stops at k < 9.
            post_img_multi_lls = new RelativeLayout[9];
            post_img_multis = new ImageViewNext[9];
            video_time_layouts = new RelativeLayout[9];
            video_times = new TextView[9];

			post_img_multi_ll = (LinearLayout) convertView
					.findViewById(R.id.fs_feed_ll_right_multi_image);

			fs_feed_ll_right_multi_image_sub_1_of_3 = (LinearLayout) convertView
					.findViewById(R.id.fs_feed_ll_right_multi_image_sub_1_of_3);
			fs_feed_ll_right_multi_image_sub_2_of_3 = (LinearLayout) convertView
					.findViewById(R.id.fs_feed_ll_right_multi_image_sub_2_of_3);
			fs_feed_ll_right_multi_image_sub_3_of_3 = (LinearLayout) convertView
					.findViewById(R.id.fs_feed_ll_right_multi_image_sub_3_of_3);
			

			post_img_multis[0] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_11);
			post_img_multis[1] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_12);
			post_img_multis[2] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_13);
			post_img_multis[3] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_21);
			post_img_multis[4] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_22);
			post_img_multis[5] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_23);
			post_img_multis[6] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_31);
			post_img_multis[7] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_32);
			post_img_multis[8] = (ImageViewNext) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_33);
			
			post_img_multi_lls[0] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_11);
            post_img_multi_lls[1] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_12);
            post_img_multi_lls[2] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_13);
            post_img_multi_lls[3] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_21);
            post_img_multi_lls[4] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_22);
            post_img_multi_lls[5] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_23);
            post_img_multi_lls[6] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_31);
            post_img_multi_lls[7] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_32);
            post_img_multi_lls[8] = (RelativeLayout) convertView.findViewById(R.id.feed_ll_right_multi_image_33);
            
            video_time_layouts[0] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_11);
            video_time_layouts[1] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_12);
            video_time_layouts[2] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_13);
            video_time_layouts[3] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_21);
            video_time_layouts[4] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_22);
            video_time_layouts[5] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_23);
            video_time_layouts[6] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_31);
            video_time_layouts[7] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_32);
            video_time_layouts[8] = (RelativeLayout) convertView.findViewById(R.id.video_time_layout_33);
            
            video_times[0] = (TextView) convertView.findViewById(R.id.video_time_11);
            video_times[1] = (TextView) convertView.findViewById(R.id.video_time_12);
            video_times[2] = (TextView) convertView.findViewById(R.id.video_time_13);
            video_times[3] = (TextView) convertView.findViewById(R.id.video_time_21);
            video_times[4] = (TextView) convertView.findViewById(R.id.video_time_22);
            video_times[5] = (TextView) convertView.findViewById(R.id.video_time_23);
            video_times[6] = (TextView) convertView.findViewById(R.id.video_time_31);
            video_times[7] = (TextView) convertView.findViewById(R.id.video_time_32);
            video_times[8] = (TextView) convertView.findViewById(R.id.video_time_33);
		}
		
		public void fillViewHolder(final FeedBean postBean) {
			super.fillViewHolder(postBean);
			
			int len = postBean.mediaList.size();
			
			post_img_multi_ll.setVisibility(View.VISIBLE);
			// The number of rows follows the count: 1-3 items use one row, 4-6 use two, and 7 or
			// more use three.
			if (len <= 3) {
				fs_feed_ll_right_multi_image_sub_1_of_3.setVisibility(View.VISIBLE);
				fs_feed_ll_right_multi_image_sub_2_of_3.setVisibility(View.GONE);
				fs_feed_ll_right_multi_image_sub_3_of_3.setVisibility(View.GONE);
			} else if (len <= 6) {
				fs_feed_ll_right_multi_image_sub_1_of_3.setVisibility(View.VISIBLE);
				fs_feed_ll_right_multi_image_sub_2_of_3.setVisibility(View.VISIBLE);
				fs_feed_ll_right_multi_image_sub_3_of_3.setVisibility(View.GONE);
			} else {
				fs_feed_ll_right_multi_image_sub_1_of_3.setVisibility(View.VISIBLE);
				fs_feed_ll_right_multi_image_sub_2_of_3.setVisibility(View.VISIBLE);
				fs_feed_ll_right_multi_image_sub_3_of_3.setVisibility(View.VISIBLE);
			}

			// k indexes the grid cell and kj indexes mediaList. They differ only when there are
			// four items, where one cell is skipped.
			int kj = 0;
			int slen = len;
			// With four items, slen becomes 5 so the loop can cover five cells. Cells 0, 1, 3 and
			// 4 get media 0-3 and cell 2 is hidden, which gives a 2x2 layout.
			if (len == 4) slen++;
			
			int k = 0;
			// At most nine cells are filled; media past the ninth are not shown in the grid.
			for (; k < slen && k < 9; k++, kj++) {

                // Clears the recycled cell so it does not show the previous feed's image while the
                // new one loads.
                post_img_multis[k].setImageDrawable(null);
                
                VideoAlbumUploadInfo info = postBean.mediaList.get(kj);
                // Type 0 takes the picture thumbnail and hides the duration badge. Any other type
                // takes the video thumbnail and shows the formatted duration.
                if (info.getMetaData().getType() == 0) {
                	String url =  info.getMetaData().getPictrueThumbnailsUrl();
                	post_img_multis[k].loadFromDiskOrUrl(url);
                	
                	video_time_layouts[k].setVisibility(View.GONE);
                } else {
                	String url = 
                    info.getMetaData().getVideoThumbnailsUrl();
                	post_img_multis[k].loadFromDiskOrUrl(url);
                	
                	video_time_layouts[k].setVisibility(View.VISIBLE);
                	// The metadata duration is multiplied by 1000 and truncated to an int, so 2.5
                	// becomes 2500 before it is formatted.
                	int duration = (int)(info.getMetaData().getDuration() * 1000.0);
                	int maxTimeUnit = VideoView.getMaxTimeUnit(duration);
                	String durationText = VideoView.getTimeString(duration, maxTimeUnit);
                	video_times[k].setText(durationText);
                }
                                
                post_img_multis[k].setVisibility(View.VISIBLE);
                post_img_multi_lls[k].setVisibility(View.VISIBLE);
                
                multiPhotoTag mt = new multiPhotoTag();
                mt.pb = postBean;
                // The tag stores the media index kj, not the cell k, so the gallery opens on the
                // tapped item even when there are four items.
                mt.position = kj;
                post_img_multis[k].setTag(mt);
                post_img_multis[k].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        multiPhotoTag mt = (multiPhotoTag) v.getTag();
                        showPostBigImage(mt.pb, mt.position, MultiPicViewHolder.this);
                    }
                });
                
                if (len == 4 && k == 1) {
                	// with four items, leave the third cell empty so they form a 2x2 grid
                	k++;
	            	post_img_multi_lls[k].setVisibility(View.GONE);
		            post_img_multis[k].setVisibility(View.GONE);
                }
			}
			// Hides every cell from the first unused one up to the ninth, so a recycled grid loses
			// its surplus cells.
			for(; k < 9; kj++, k++) {
				post_img_multi_lls[k].setVisibility(View.GONE);
	            post_img_multis[k].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Holder for one large picture or video thumbnail with a play button and a duration badge.
	 */
	private class SinglePicViewHolder extends FeedViewHolder {
        public ImageViewNext post_img;
        public RelativeLayout post_img_single_ll;
        public View videoBtn;
        public RelativeLayout video_time_layout;
        public TextView video_time;

        public SinglePicViewHolder(View convertView) {
        	super(convertView);
            post_img = (ImageViewNext) convertView.findViewById(R.id.post_img);
            post_img_single_ll = (RelativeLayout) convertView.findViewById(R.id.fs_feed_ll_right_single_image);
            
            video_time_layout = (RelativeLayout) convertView.findViewById(R.id.video_time_layout);
            video_time = (TextView) convertView.findViewById(R.id.video_time);
            videoBtn = convertView.findViewById(R.id.post_img_btn);
        }
        
        public void fillViewHolder(final FeedBean postBean) {
        	super.fillViewHolder(postBean);

			post_img_single_ll.setVisibility(View.VISIBLE);
            // post_img's tag does two jobs: it detects that the row now shows a different feed,
            // and the click listener reads the feed from it.
            FeedBean old = (FeedBean)post_img.getTag();
            if (!postBean.equals(old)) { //if new list data come then renew view cause old view may be recycled
                post_img.setTag(postBean);
                // When the feed changed, a transparent placeholder replaces the recycled image
                // until the new one loads.
                post_img.setImageDrawable(new ColorDrawable(0x00000000));
            }

            // The first mediaList item wins over bmiddlePic. bmiddlePic is used only when
            // mediaList is empty.
            if (postBean.mediaList.size() > 0) {
                VideoAlbumUploadInfo info = postBean.mediaList.get(0);
                
                // The view is resized from the media's own width and height, within the fixed
                // bounds passed here, before loading.
                ImageUtils.adjustImageViewSize(post_img,
                		info.getMetaData().getWidth(), info.getMetaData().getHeight(), 
                		148, 340);

                String url;
                if (info.getMetaData().getType() == 0) {
                	url = info.getMetaData().getPictrueThumbnailsUrl();
                	video_time_layout.setVisibility(View.GONE);
                	videoBtn.setVisibility(View.GONE);
                } else {
                	url = info.getMetaData().getVideoThumbnailsUrl();
                	video_time_layout.setVisibility(View.VISIBLE);
                	videoBtn.setVisibility(View.VISIBLE);
                	
                	int duration = (int)(info.getMetaData().getDuration()*1000.0);
                	int maxTimeUnit = VideoView.getMaxTimeUnit(duration);
                	String durationText = VideoView.getTimeString(duration, maxTimeUnit);
                	video_time.setText(durationText);
                }
                post_img.loadFromDiskOrUrl(url, null);
            } else if (!TextUtils.isEmpty(postBean.bmiddlePic)){                                   
                ImageUtils.adjustImageViewSize(post_img,
                		postBean.originaWidth, postBean.originaHeight, 
                		148, 340);
            	post_img.loadFromDiskOrUrl(postBean.bmiddlePic, null);
            	video_time_layout.setVisibility(View.GONE);
            	videoBtn.setVisibility(View.GONE);
            }

            // Always opens the gallery at index 0, the only item this layout shows.
            post_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FeedBean pb = (FeedBean)v.getTag();
                    showPostBigImage(pb, 0, SinglePicViewHolder.this);
                }
            });
		}
	}
	
	
	/**
	 * Tag object for the fold/unfold toggle, holding the feed whose flag it flips and the two
	 * views it updates.
	 */
	private class ShowMoreClass {
		FeedBean pb;
		FeedTextView txt;
		TextView txt_desc;
	}

	/**
	 * Tag object for a grid cell, holding the feed and the mediaList index shown in that cell.
	 */
	private class multiPhotoTag {
		FeedBean pb;
		int position;
	}
	
	private View.OnClickListener privacy_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The feed was stored in the icon's tag by fillViewHolder.
			FeedBean pb = (FeedBean)v.getTag();
			showPrivacyDialog(pb);
		}
	};
	
	private View.OnClickListener likeIcoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FeedBean pb = (FeedBean) v.getTag();
			// Feeds that are not sent ignore the tap. Otherwise the like state is toggled through
			// FeedsManager, and the icon is redrawn from isLike on the next fillViewHolder.
			if (pb.isSend == true) {
				if (pb.isLike == false) {
					FeedsManager.getInstance().likeFeed(pb);
				} else {
					FeedsManager.getInstance().unlikeFeed(pb);
				}
			}
		}
	};

	private View.OnClickListener commentIcoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FeedBean pb = (FeedBean) v.getTag();
			// Only sent feeds open the reply bar, which receives the feed itself.
			if (pb.isSend == true) {
				replyBar.showReplyBar(pb);
			}
		}
	};

	private View.OnClickListener avatarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			UserBean ub = (UserBean) v.getTag();
			// Only the avatar and the name carry a UserBean tag. The profile screen receives the
			// id as the "USER_ID" extra.
			if (null != ub) {
				Intent i = new Intent(activity, Profile.class);
				i.putExtra("USER_ID", ub.getId());
				activity.startActivity(i);
			}
		}
	};

	private View.OnClickListener deleteFeedOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final FeedBean pb = (FeedBean) v.getTag();
			// Nothing is removed until the user confirms; cancel does nothing.
			DigiDialogFragment.createBuilder(activity,
					activity.getSupportFragmentManager())
					.setPositiveButtonText(R.string.common_ok)
					.setNegativeButtonText(R.string.common_cancel)
					.setDialogListener(new DigiDialogListener() {

						@Override
						public void onPositiveButtonClicked(int requestCode) {
							// Removes the first entry with the same feedId from the shared list
							// before asking FeedsManager to delete the feed by id.
							for (int i = 0; i < feedList.size(); i++) {
								FeedBean feed = feedList.get(i);
								if (feed.feedId == pb.feedId) {
									feedList.remove(i);
									break;
								}
							}
							FeedsManager.getInstance().deleteFeed(pb.feedId);
						}

						@Override
						public void onNegativeButtonClicked(int requestCode) {
						}
					}).setMessage(R.string.friendspace_delete_alert).show();
		}
	};
	
	
	/**
	 * Collects the on-screen rectangle of each thumbnail and the full media list, then opens the
	 * gallery at position. The rectangles line up with the items through mClientId.
	 */
	private void showPostBigImage(FeedBean pb, int position, FeedViewHolder holder) {
		if (pb != null) {
            ArrayList<GalleryViewPager.PlaceItemObject> ls = new ArrayList<GalleryViewPager.PlaceItemObject>();

            if (holder instanceof MultiPicViewHolder) {
            	MultiPicViewHolder multiHolder = (MultiPicViewHolder)holder;
            	int len = pb.mediaList.size();
        		int slen = len;
        		if (len == 4) slen++;

                // Repeats fillViewHolder's cell/media stepping, including the skipped cell for
                // four items, so that each rectangle is read from the cell that shows media kj.
                for (int k = 0, kj = 0; k < slen && k < 9; k++, kj++) {
                	Rect viewRect = new Rect();
        			View v = multiHolder.post_img_multis[k];
        			v.getGlobalVisibleRect(viewRect);

        			int[] location = new int[2];
        			v.getLocationInWindow(location);
                	GalleryViewPager.PlaceItemObject obj = new GalleryViewPager.PlaceItemObject();
                	obj.viewX = location[0];
        			obj.viewY = location[1];
        			// The width and height run from the window location to the far edge of the
        			// visible rect, so a clipped thumbnail gives its visible size.
        			obj.viewWidth = viewRect.left - obj.viewX + viewRect.width();
        			obj.viewHeight = viewRect.top - obj.viewY + viewRect.height();
        			obj.screenY = 0;
        			// If the visible top lies below the view's top, screenY holds the clipped
        			// amount at the top. If instead the bottom is clipped, the height is reset to
        			// the full height and screenY becomes negative. For example, with height 200
        			// and 120 visible, screenY is -80 and viewHeight is 200.
        			if (viewRect.top > obj.viewY) {
        				obj.screenY = viewRect.top - obj.viewY;
        			} else {
        				int theight = v.getHeight();
        				if (obj.viewHeight < theight) {
        					obj.screenY = obj.viewHeight - theight;
        					obj.viewHeight = theight;
        				}
        			}
                	
                	// "index:" + kj ties the rectangle to the media item at that index in items.
                	obj.mClientId = "index:" + kj;

                	ls.add(obj);
                	
                	if (len == 4 && k == 1) {
                		k++;
                	}
                }
            } else if (holder instanceof SinglePicViewHolder) {
            	SinglePicViewHolder singleHolder = (SinglePicViewHolder)holder;
            	Rect viewRect = new Rect();
    			View v = singleHolder.post_img;
    			v.getGlobalVisibleRect(viewRect);

    			int[] location = new int[2];
    			v.getLocationInWindow(location);
            	GalleryViewPager.PlaceItemObject obj = new GalleryViewPager.PlaceItemObject();
            	obj.viewX = location[0];
    			obj.viewY = location[1];
    			obj.viewWidth = viewRect.left - obj.viewX + viewRect.width();
    			obj.viewHeight = viewRect.top - obj.viewY + viewRect.height();
    			obj.mClientId = "index:0";
    			obj.screenY = 0;
    			if (viewRect.top > obj.viewY) {
    				obj.screenY = viewRect.top - obj.viewY;
    			} else {
    				int theight = v.getHeight();
    				if (obj.viewHeight < theight) {
    					obj.screenY = obj.viewHeight - theight;
    					obj.viewHeight = theight;
    				}
    			}
    			
            	ls.add(obj);

            }
            
            ArrayList<CommonMediaItem> items = new ArrayList<CommonMediaItem>();
        	//add photo or video into feed
        	if (pb.mediaList.size() > 0) {
        			for (int i = 0; i < pb.mediaList.size(); i++) {
                        	CommonMediaItem commonMediaItem = new CommonMediaItem();
                        	commonMediaItem.setMediaSource(1);
                        
                        	String mimeType;
                        	String thumbnaiUrl;
                        	String url;
                        	int rotation;
                        	
                        	VideoAlbumUploadInfo info = pb.mediaList.get(i);
                        	// Type 0 takes the picture URLs and rotation; any other type takes the
                        	// video ones with a video MIME type.
                        	if (info.getMetaData().getType() == 0) {
                        		mimeType = "image/*";
                        		thumbnaiUrl = info.getMetaData().getPictrueThumbnailsUrl();
                        		url = info.getMetaData().getPictureUrl();
                        		rotation = info.getMetaData().getPictureRotation();
                        	} else {
                        		mimeType = "video/*";
                        		thumbnaiUrl = info.getMetaData().getVideoThumbnailsUrl();
                        		url = info.getMetaData().getVideoUrl();
                        		rotation = info.getMetaData().getVideoRotation();
                        	}
                        	
                        	commonMediaItem.setThumbnaiUrl(thumbnaiUrl);
                        	commonMediaItem.setUrl(url);
                        	commonMediaItem.setMimeType(mimeType);
                        	commonMediaItem.setRotation(rotation);

                        	items.add(commonMediaItem);
            		}
            	} else {
                	CommonMediaItem commonMediaItem = new CommonMediaItem();
                	commonMediaItem.setMediaSource(1);
                                
                	String url = pb.bmiddlePic;
                	commonMediaItem.setUrl(url);
                	commonMediaItem.setMimeType("image/*");

                	items.add(commonMediaItem);
            	}
            	
                Intent intent = new Intent(activity, FeedImageGalleryActivity.class);
                // FLAG_ACTIVITY_NEW_TASK starts the gallery in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                intent.putParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST", items);
                // An index into items: kj from a grid cell, or 0 from the single layout.
                intent.putExtra("MEDIA_ITEM_POSITION", position);
                intent.putParcelableArrayListExtra(GalleryViewPager.IntentParam.ViewItemList.name(), ls);
                activity.startActivity(intent);
        }
	}

	@Override
	public int getCount() {
		return feedList.size();
	}

	@Override
	public FeedBean getItem(int position) {
		return feedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift whenever the list changes.
		return position;
	}

	public void notifyAlginFeed(FeedBean feedBean) {
		// indexOf matches by FeedBean.equals and returns -1 when the feed is absent; that value is
		// passed on unchanged.
		int feedIndex = feedList.indexOf(feedBean);
		super.notifyAlignFeed(feedIndex);
	}

}
