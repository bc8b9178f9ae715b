/*
 * Lists friend-request notifications from mNotiList, one row per JNoti with avatar, name, optional
 * description, time and message text. getView binds each row and stores its position in a
 * ViewHolder tagged on the info area. Tapping that area opens ProfileCard for the sender with a
 * TYPE extra of 9.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.JNoti;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;

import net.frakbot.imageviewex.ImageViewNext;

public class FriendReqActivity extends BaseNotiActivity {
	/**
	 * When isFriend is not 1, a FROM extra is added from contact_type: "mobile" gives 4,
	 * "facebook" gives 5, and null, empty or any other value leaves 13.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			JNoti noti = mNotiList.list.get(holder.pos);
			
			Intent i = new Intent(FriendReqActivity.this, ProfileCard.class);
			if (noti.user.isFriend != 1) {
				// source type passed to the profile card, depends on how the contact was found
				int src = 13;
				String contactType = noti.contact_type;
				if (contactType != null && !contactType.equals("")) {
					if (contactType.equals("mobile")) {
						src = 4;
					} else if (contactType.equals("facebook")) {
						src = 5;
					}
				}
				i.putExtra("FROM", src);
			}
			i.putExtra("USER_ID", noti.user.getId());
			i.putExtra("TYPE", 9);
			startActivityForResult(i, 0);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.friend_requests));
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();

			v = LayoutInflater.from(getApp()).inflate(R.layout.follow_req_list_item, null);
			holder.infoLayout = v.findViewById(R.id.layout_info);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.noti_info = (TextView) v.findViewById(R.id.noti_info);
			holder.avatar = (ImageViewNext) v.findViewById(R.id.avatar);
			holder.friend_name_big = (TextView) v.findViewById(R.id.friend_name_big);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.friend_tag = (TextView) v.findViewById(R.id.friend_tag);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Position is rewritten on each bind because a recycled holder keeps the previous row's
		// value, which the click listener reads later.
		holder.pos = position;
		holder.infoLayout.setTag(holder);
		holder.infoLayout.setOnClickListener(mClickListener);
		
		JNoti noti = mNotiList.list.get(position);
		// An empty description hides the tag view; otherwise the view is shown with the text.
		if (noti.user.description.equals("")) {
			holder.friend_tag.setVisibility(View.GONE);
		} else {
			holder.friend_tag.setVisibility(View.VISIBLE);
			holder.friend_tag.setText(noti.user.description);
		}
		
		// last_time is parsed and scaled by 1000 into milliseconds before formatting.
		String timeString = Utils.getDateString(this, Long.valueOf(noti.last_time) * 1000L);
		holder.time.setText(timeString);
		
		final String displayName = noti.user.getName();
		
		holder.friend_name_big.setText(displayName);
		// The default avatar goes in first, so a reused row does not show a stale picture until
		// the URL load finishes. The URL load runs only when profile_image_url is non-empty.
		holder.avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(noti.user.getId()));
		
		final String imgUrl = noti.user.profile_image_url;
		if (imgUrl != null && !imgUrl.equals("")) {
			holder.avatar.loadFromDiskOrUrl(imgUrl, null);
		}
		
		// The request's own content is used when present. If content is null or empty, a "wants to
		// be your friend" line with the sender's name is used instead. Either text is passed
		// through MultiStyleText to become a styled span.
		String notiInfo = noti.content;
		if (notiInfo == null || notiInfo.length() == 0) {
			notiInfo = getString(R.string.s_wants_to_be_your_friend, noti.user.getName());
		}
		SpannableString realMsg = MultiStyleText.parsePlainTextToSpannable(notiInfo);
		holder.noti_info.setText(realMsg);
		
		return v;
	}
	
	/**
	 * Views of one request row and the list position that row currently shows.
	 */
	class ViewHolder {
		public View infoLayout;
		public TextView time;
		public TextView noti_info;
		
		public ImageViewNext avatar;
		public TextView friend_name_big;
		
		public ImageView icon;
		public TextView friend_tag;
		
		public int pos;
	}
}
