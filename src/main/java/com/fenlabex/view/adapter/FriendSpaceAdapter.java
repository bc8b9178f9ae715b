/*
 * Binds the shared social post list to feed rows, each with an avatar, display name, elapsed time,
 * one large picture and the post text. getView first calls doPreLoading to warm the image file
 * cache around the requested position. It then stores the row's post in the postBean field, which
 * resetViewHolder, getPost and the image-change check all read, so that assignment has to come
 * before those steps. Image loads finish asynchronously, and the callbacks compare the finished
 * URL with the post or user tagged on the ImageView, so a result that arrives after the row was
 * recycled for another post is dropped.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.AnimUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.modules.MyPlayBtn;
import com.fenlabex.view.modules.event.ISingleDoubleClick;
import com.fenlabex.view.modules.event.SingleDoubleClick;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;

import net.frakbot.imageviewex.ImageViewNext;

public class FriendSpaceAdapter extends BaseAdapter {

	/**
	 * offset1 is subtracted from the cached screen width in getView to get a square picture size,
	 * e.g. 1080 - 40 gives imgW = imgH = 1040.
	 */
	int offset1 = 40;
	int offset2 = 22;
	private int imgW = 0;
	private int imgH = 0;

	/**
	 * Static, so the display size is read once on the first getView and then shared by every
	 * instance; zero means not measured yet.
	 */
	private static int screenW = 0;
	private static int screenH = 0;

	private ArrayList<PostBean> postlist;
	/**
	 * Current post shared by getView, getPost and resetViewHolder; doPreLoading also writes it
	 * while scanning, which is why getView assigns it again afterwards.
	 */
	private PostBean postBean;
	private int screenWidthInPixel = 0;
	private Context context;

	public FriendSpaceAdapter(Context context, int screenWidthInPixel) {
		this.context = context;
		this.screenWidthInPixel = screenWidthInPixel;
		// The adapter keeps the list object the manager holds at this moment; changes to that list
		// show up on the next getCount, but if the manager later points postList at a new list,
		// this adapter keeps the old one.
		postlist = SocialManager.getInstance().postList;
	}

	@Override
	public int getCount() {
		if (postlist.size() > 0)
			LogUtility.trace("FOLLOW_NEW_FEED:count:" + postlist.size());

		return postlist.size();
	}

	@Override
	public PostBean getItem(int position) {
		// Positions past the end give null instead of throwing, e.g. position 5 on a 5-post list.
		return (position < postlist.size() ? postlist.get(position) : null);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Position from the previous doPreLoading call; comparing against it tells whether the list is
	 * moving up or down.
	 */
	private int lastPos = 0;

	/**
	 * Preloads up to ten bmiddle_pic URLs starting at pos inclusive, walking toward the top when
	 * pos is smaller than the last position and toward the end otherwise. Posts without a picture
	 * are skipped and do not count toward the ten. Example: last 12, now 8 scans 8, 7, down to 0.
	 * On an empty list both loops stop at once.
	 */
	private void doPreLoading(int pos) {
		boolean isBacking = false;
		if (pos < lastPos) {
			isBacking = true;
		}
		lastPos = pos;
		int i = 0;
		if (isBacking) {
			for (; pos >= 0 && i < 10 && postlist.size() > pos; pos--) {
				postBean = postlist.get(pos);
				if (postBean.bmiddle_pic != null && postBean.bmiddle_pic.length() != 0) {
					i++;
					ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				}
			}
		} else {
			for (; pos < postlist.size() && i < 10 && postlist.size() > pos; pos++) {
				postBean = postlist.get(pos);
				if (postBean.bmiddle_pic != null && postBean.bmiddle_pic.length() != 0) {
					i++;
					ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().preloadUrl(postBean.bmiddle_pic);
				}
			}
		}
	}

	/**
	 * For a repost, returns the reposted original so its text is shown; otherwise returns the
	 * row's own post. Depends on getView having set postBean.
	 */
	private PostBean getPost() {
		if (postBean == null) {
			return null;
		} else {
			return postBean.retweeted_status == null ? postBean : postBean.retweeted_status;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 预加载部分图片
		doPreLoading(position);

		// Checked after preloading, which is bounded by the list size and does nothing on an empty
		// list.
		if (postlist.size() == 0)
			return convertView;

		postBean = postlist.get(position);
		// This fresh holder is only kept when a new row is inflated; a recycled row's own holder
		// replaces it.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			LayoutInflater listContainer = LayoutInflater.from(context);
			convertView = listContainer.inflate(R.layout.friend_space_main_page_item, null);

			holder.post_img_single_ll = (LinearLayout) convertView.findViewById(R.id.fs_feed_ll_right_single_image);
			holder.post_img = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_single_image);

			holder.post_img_multi_ll = (LinearLayout) convertView.findViewById(R.id.fs_feed_ll_right_multi_image);
			holder.post_img_multis[0] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_11);
			holder.post_img_multis[1] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_12);
			holder.post_img_multis[2] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_13);
			holder.post_img_multis[3] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_21);
			holder.post_img_multis[4] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_22);
			holder.post_img_multis[5] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_23);
			holder.post_img_multis[6] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_31);
			holder.post_img_multis[7] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_32);
			holder.post_img_multis[8] = (ImageView) convertView.findViewById(R.id.fs_feed_iv_right_multi_image_33);

			holder.post_avatar = (ImageView) convertView.findViewById(R.id.fs_feed_head_icon);
			holder.post_userName = (TextView) convertView.findViewById(R.id.fs_feed_tv_userName);
			holder.post_userName.setVisibility(View.VISIBLE);

			holder.post_bottom_ll = (LinearLayout) convertView.findViewById(R.id.fs_feed_ll_right_bottom_info);

			holder.post_time = (TextView) convertView.findViewById(R.id.fs_feed_tv_pass_time);

			holder.post_txt_ll = (LinearLayout) convertView.findViewById(R.id.fs_feed_ll_right_text);
			holder.post_txt = (TextView) convertView.findViewById(R.id.fs_feed_tv_say_what);
			holder.post_txt.setClickable(true);
			holder.post_txt.setMovementMethod(LinkMovementMethod.getInstance());
			holder.post_txt.setTextSize(14);

			convertView.setTag(holder);

		} else {
			// On a recycled row, clear the previous avatar, and clear the picture unless it
			// already belongs to this post, so stale images do not show while new ones load.
			holder = (ViewHolder) convertView.getTag();

			// 重置holder
			resetViewHolder(holder);
		}

		// Avatar and name are bound only when the post carries a user; the avatar's tag is the
		// UserBean that avatarImageCallback checks.
		if (postBean.userBean != null) {
			holder.post_avatar.setTag(postBean.userBean);
			AsyncImageLoader.getSingleton().loadDrawable(postBean.userBean.profile_image_url2, holder.post_avatar, 128, 128, avatarImageCallback);

			holder.post_userName.setText(postBean.userBean.getDisplayName());
		}

		holder.post_avatar.setOnClickListener(avatarOnClickListener);

		holder.post_time.setText(postBean.getTimeShow());

		if (screenW == 0 || screenH == 0) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screenW = dm.widthPixels;
			screenH = dm.heightPixels;
		}

		// Square target size, e.g. a screen width of 1080 gives 1040 × 1040.
		imgW = imgH = screenW - offset1;
		// The picture's tag holds the post last bound to it; when that already equals this post,
		// the current image is kept and no new load starts.
		if (postBean != null && postBean != holder.post_img.getTag()) {
			holder.post_img_single_ll.setVisibility(View.VISIBLE);
			holder.post_img_multi_ll.setVisibility(View.GONE);

			holder.post_img.setTag(postBean);
			holder.post_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (postBean.bmiddle_pic != null && !postBean.bmiddle_pic.equals("")) {
				// Passes both bmiddle_pic and original_pic, bounded by the full screen size;
				// bigImageCallback tells the two results apart by URL.
				AsyncImageLoader.getSingleton().loadDrawableBig(postBean.bmiddle_pic, postBean.original_pic, holder.post_img, GlobalContextHelper.getSingleton().getScreenWidth(), GlobalContextHelper.getSingleton().getScreenHeight(), true, bigImageCallback);
			}
		}

		// Text comes from getPost, so a repost shows the original's text; missing or empty text
		// hides the whole text row.
		if (getPost().text == null || getPost().text.toString().equals("")) {
			holder.post_txt_ll.setVisibility(View.GONE);
		} else {
			holder.post_txt_ll.setVisibility(View.VISIBLE);
			holder.post_txt.setText(getPost().text);
			holder.post_txt.setTag(postBean);
			// Posts without a picture get a click listener on their text; posts with one have it
			// removed.
			if (postBean.bmiddle_pic == null || postBean.bmiddle_pic.equals("")) {
				holder.post_txt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}

				});
			} else {
				holder.post_txt.setOnClickListener(null);
			}
		}

		if (convertView == null) {
			LogUtility.trace("aaaaa");
		}
		return convertView;

	}

	/**
	 * Always clears the avatar, but keeps the big picture when the recycled view's tag is already
	 * the post now in postBean, so getView must set postBean before calling this.
	 */
	private void resetViewHolder(ViewHolder listItemView) {
		listItemView.post_avatar.setImageBitmap(null);
		if (postBean != listItemView.post_img.getTag()) {
			listItemView.post_img.setImageBitmap(null);
		}

	}

	/**
	 * Holds the row's views so recycled rows need no lookups; getView fills the single picture,
	 * the nine-slot grid (indexes 0 to 8 in the order of ids _11 to _33), the avatar, name, time
	 * and text views.
	 */
	class ViewHolder {

		public RelativeLayout text_container;
		public RelativeLayout post_container;
		public ImageView post_share_ico;
		public ImageView post_like_ico;
		public ImageView lbs_icon;
		public TextView lbs_txt;
		public TextView like_num_txt;
		public ImageView post_like_heart;
		public TextView post_like_num;
		public LinearLayout post_like_num_bg;
		public View post_like_num_click_layout;
		public LinearLayout post_list_item_reply_list;
		public MyPlayBtn post_play_btn;
		public LinearLayout post_item_cover;
		public ImageView like_icon;
		public View helper;
		public ImageView post_img;
		public LinearLayout post_bottom_ll;
		public TextView post_time;
		public LinearLayout post_img_multi_ll;
		public ImageView post_setting;
		public LinearLayout post_img_single_ll;

		public TextView post_userName;
		public ImageView post_avatar;
		public TextView post_txt;
		public ImageView[] post_img_multis = new ImageView[9];
		public ImageView post_setting_txt;
		public View post_setting_help;
		public LinearLayout post_txt_ll;
		public TextView post_play_count;
		public TextView reply_title;
		public TextView post_name_like2;
		public TextView post_name_like;
	}

	// 处理post image
	private AsyncImageLoader.ImageCallback bigImageCallback = new AsyncImageLoader.ImageCallback() {
		// Ignores null bitmaps and results whose URL matches neither picture of the post now
		// tagged on the view; the middle picture is shown through the load animation, the original
		// is set directly.
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
			if (imageDrawable != null) {
				PostBean b = (PostBean) imageView.getTag();
				if (b != null && b.bmiddle_pic != null && b.bmiddle_pic.equals(imageUrl)) {
					AnimUtils.getSingleton().checkShowLoadImageAnim(imageView, imageDrawable);
				} else if (b != null && b.original_pic != null && b.original_pic.equals(imageUrl)) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		}
	};

	// 处理post avatar头像
	private AsyncImageLoader.ImageCallback avatarImageCallback = new AsyncImageLoader.ImageCallback() {
		// Applies the avatar only while the URL still equals the tagged user's profile_image_url2,
		// and marks the view with "1" under image_tag_id before showing it.
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {
			if (imageDrawable != null) {
				if (imageUrl.equals(((UserBean) imageView.getTag()).profile_image_url2)) {
					imageView.setTag(R.id.image_tag_id, "1");
					AnimUtils.getSingleton().checkShowLoadImageAnim(imageView, imageDrawable);
				}
			}
		}
	};

	private View.OnClickListener avatarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Separates single and double taps on views tagged with a PostBean; a double tap on an
	 * untagged view or a temporary post returns false at once, and a repost is resolved to its
	 * original before favorited is read. Both callbacks return false.
	 */
	SingleDoubleClick singleDoubleClick = new SingleDoubleClick(new ISingleDoubleClick() {

		@Override
		public boolean onSingleClick(View v) {
			PostBean tag = (PostBean) v.getTag();

			return false;
		}

		@Override
		public boolean onDoubleClick(View v) {

			PostBean pb = (PostBean) v.getTag();
			if (null == pb || pb.isTemp)
				return false;

			if (pb.retweeted_status != null)
				pb = pb.retweeted_status;
			if (!pb.favorited) {

			}
			return false;
		}

	});

}
