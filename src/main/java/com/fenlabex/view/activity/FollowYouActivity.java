/*
 * Shows a list of notifications from users who followed the current user, each row with avatar,
 * name, optional description, time and a follow/unfollow button. getView binds a row from
 * mNotiList by position and stores that position in a ViewHolder. That holder is set as the tag on
 * both the info area and the button, so the two click listeners can find the JNoti again. Tapping
 * the info area opens ProfileCard for that user. Tapping the button calls follow or unFollow
 * depending on its current label, and a FollowRequestCallBack wrapped in a Handler redraws the
 * button and dismisses mLoadingDialog when a message reaches that handler.
 */
package com.fenlabex.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenlabex.baseinfo.JNoti;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;

import net.frakbot.imageviewex.ImageViewNext;

public class FollowYouActivity extends BaseNotiActivity {
	/**
	 * Opens the profile card for the tapped row, using the ViewHolder tag to get the list
	 * position. FROM is added only when isFriend is not 1, chosen from contact_type: "mobile"
	 * gives 6, "facebook" gives 4, and null, empty or any other value stays 13. USER_ID is always
	 * sent, and the request code is 0.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			JNoti noti = mNotiList.list.get(holder.pos);
			
			Intent i = new Intent(FollowYouActivity.this, ProfileCard.class);
			if (noti.user.isFriend != 1) {
				// source type passed to the profile card, depends on how the contact was found
				int src = 13;
				String contactType = noti.contact_type;
				if (contactType != null && !contactType.equals("")) {
					if (contactType.equals("mobile")) {
						src = 6;
					} else if (contactType.equals("facebook")) {
						src = 4;
					}
				}
				i.putExtra("FROM", src);
			}
			i.putExtra("USER_ID", noti.user.getId());

			startActivityForResult(i, 0);
		}
	};
	
	/**
	 * Picks the request by comparing the button's visible text with the follow string, so the
	 * label set by resetButton is the state being read. Each tap builds a new Handler whose
	 * callback refreshes this same button.
	 */
	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			ViewHolder holder = (ViewHolder) btn.getTag();
			JNoti noti = mNotiList.list.get(holder.pos);
			if (btn.getText().equals(getString(R.string.follow))) {
				noti.user.follow(getBaseContext(), new Handler(new FollowRequestCallBack(btn)));
			} else {
				noti.user.unFollow(getBaseContext(), new Handler(new FollowRequestCallBack(btn)));
			}
		}
	};
	
	/**
	 * Null until createLoadingDialog builds it; destroyLoadingDialog dismisses it.
	 */
	Dialog mLoadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.followed_you));
	}

	/**
	 * Handles the reply to one follow or unfollow request and keeps the button the request came
	 * from.
	 */
	class FollowRequestCallBack implements Handler.Callback {
		private Button mButton;
		
		public FollowRequestCallBack(Button bt) {
			mButton = bt;
		}
		@Override
		public boolean handleMessage(Message msg) {
			// The button is redrawn from noti.user.isFollow rather than from the message contents.
			// Returning false lets the Handler's own handleMessage run as well.
			resetButton(mButton);
			destroyLoadingDialog();
			return false;
		}
	}
	
	/**
	 * A recycled row is reused as given; a new row is inflated once and its child views are cached
	 * in a ViewHolder stored as the view's tag.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();

			v = LayoutInflater.from(getApp()).inflate(R.layout.follow_you_list_item, null);
			holder.infoLayout = v.findViewById(R.id.layout_info);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.noti_info = (TextView) v.findViewById(R.id.noti_info);
			holder.avatar = (ImageViewNext) v.findViewById(R.id.avatar);
			holder.friend_name_big = (TextView) v.findViewById(R.id.friend_name_big);
			holder.followButton = (Button) v.findViewById(R.id.follow_btn);
			holder.friend_tag = (TextView) v.findViewById(R.id.friend_tag);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		JNoti noti = mNotiList.list.get(position);
		// pos must be rewritten on every bind because a recycled holder still carries the position
		// of the row it showed before, and both listeners read it at click time.
		holder.pos = position;
		holder.infoLayout.setTag(holder);
		holder.infoLayout.setOnClickListener(mClickListener);
		
		// An empty description hides the tag view instead of leaving a blank gap.
		if (noti.user.description.equals("")) {
			holder.friend_tag.setVisibility(View.GONE);
		} else {
			holder.friend_tag.setVisibility(View.VISIBLE);
			holder.friend_tag.setText(noti.user.description);
		}
		
		// last_time is parsed and multiplied by 1000 into milliseconds for getDateString, e.g.
		// "1500000000" becomes 1500000000000.
		String timeString = Utils.getDateString(this, Long.valueOf(noti.last_time) * 1000L);
		holder.time.setText(timeString);
		
		final String displayName = noti.user.getName();
		
		holder.friend_name_big.setText(displayName);
		// The default avatar for this user id is set first, so a reused row never keeps the
		// previous user's picture while the remote image loads.
		holder.avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(noti.user.getId()));
		
		final String imgUrl = noti.user.profile_image_url;
		if (imgUrl != null && !imgUrl.equals("")) {
			holder.avatar.loadFromDiskOrUrl(imgUrl, null);
		}
		
		String info = getString(R.string.noti_detail_follow_txt, noti.user.getName());
		holder.noti_info.setText(info);
		
		holder.followButton.setTag(holder);
		holder.followButton.setOnClickListener(mButtonClickListener);
		// The button's tag must already hold the holder here, because resetButton reads it back
		// from the tag.
		resetButton(holder.followButton);
		
		return v;
	}
	
	/**
	 * Finds the row through the button's tag and styles the button. An isFollow of 1 shows a gray
	 * unfollow button with black text; any other value shows a green follow button with white
	 * text.
	 */
	private void resetButton(Button button) {
		ViewHolder holder = (ViewHolder) button.getTag();
		JNoti noti = mNotiList.list.get(holder.pos);
		
		if (noti.user.isFollow == 1) {
			holder.followButton.setBackgroundResource(R.drawable.btn_style_gray);
			holder.followButton.setTextColor(getResources().getColor(R.color.color_black));
			holder.followButton.setText(R.string.unfollow);
		} else {
			holder.followButton.setBackgroundResource(R.drawable.btn_style_green);
			holder.followButton.setTextColor(getResources().getColor(R.color.color_white));
			holder.followButton.setText(R.string.follow);
		}
	}
	
	/**
	 * Builds the dialog only while the field is null; later calls keep the existing one.
	 */
	private void createLoadingDialog() {
		if (null == mLoadingDialog) {
			mLoadingDialog = DialogBuilder.showProgressNotCancel(
					this,
					getString(R.string.app_tip),
					getString(R.string.login_logining),
					true); 
		}
	}
	
	/**
	 * Dismisses the dialog but keeps the reference, so a later createLoadingDialog call reuses it
	 * instead of building a new one.
	 */
	private void destroyLoadingDialog(){
		if (null != mLoadingDialog)
			mLoadingDialog.dismiss();		
	}
	
	/**
	 * Cached child views of one row, plus the list position the row currently shows.
	 */
	class ViewHolder {
		public View infoLayout;
		public TextView time;
		public TextView noti_info;
		
		public ImageViewNext avatar;
		public TextView friend_name_big;
		
		public Button followButton;
		public TextView friend_tag;
		
		public int pos;
	}
}
