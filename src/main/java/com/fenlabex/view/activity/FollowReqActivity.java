/*
 * Lists pending follow requests from the inherited mNotiList and binds each row's avatar, name,
 * description, time and request text in getView. Tapping a row records its position and opens
 * ProfileCard for that user with request code 18001. When that returns RESULT_OK, the recorded
 * entry is removed and the adapter notified, and clickedPos is the only link between the click and
 * that result.
 */
package com.fenlabex.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.JNoti;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;

import net.frakbot.imageviewex.ImageViewNext;

public class FollowReqActivity extends BaseNotiActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setTitle(getString(R.string.follow_requests));
	}
	
	/**
	 * Position of the row last opened, and -1 until a row is tapped.
	 */
	private int clickedPos = -1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 18001) {
			if (resultCode == Activity.RESULT_OK) {
				// The position is range-checked before removal, since the list may have changed
				// while ProfileCard was open.
				if (clickedPos >= 0 && clickedPos < mNotiList.list.size()) {
					mNotiList.list.remove(clickedPos);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * One listener serves all rows and finds its row through the ViewHolder stored as the tag on
	 * infoLayout.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			JNoti noti = mNotiList.list.get(holder.pos);
			Intent intent = new Intent(FollowReqActivity.this, ProfileCard.class);
			// The FROM extra is added only for users who are not friends. A mobile contact type
			// gives 6, facebook gives 4, and anything else, including null or empty, gives 13.
			if(noti.user.isFriend != 1){
				int flag = 13;
				String contactType = noti.contact_type;
				if (contactType!=null && !contactType.equals("")){
					if (contactType.equals("mobile")){ 
						flag = 6;
					}else if (contactType.equals("facebook")){
						flag = 4;
					}
				}
				intent.putExtra("FROM", flag);
			}
			clickedPos = holder.pos;
			intent.putExtra("USER_ID",noti.user.getId());
			intent.putExtra("TYPE", 22);
			startActivityForResult(intent, 18001);
		}
	};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater mFactory = LayoutInflater.from(this.getApp());
			convertView = mFactory.inflate(R.layout.follow_req_list_item,
					null);
			holder.infoLayout = convertView.findViewById(R.id.layout_info);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.noti_info = (TextView) convertView
					.findViewById(R.id.noti_info);
			holder.avatar = (ImageViewNext) convertView
					.findViewById(R.id.avatar);
			holder.friend_name_big = (TextView) convertView
					.findViewById(R.id.friend_name_big);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.friend_tag = (TextView) convertView.findViewById(R.id.friend_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep their holder, so pos is rewritten on every bind to keep clicks
		// pointing at the current item.
		holder.pos = position;

		// The holder is set as infoLayout's tag so the shared click listener can read pos from the
		// tapped view.
		holder.infoLayout.setTag(holder);
		holder.infoLayout.setOnClickListener(mClickListener);
		JNoti noti = mNotiList.list.get(position);
		if(noti.user.description.equals("")){
			holder.friend_tag.setVisibility(View.GONE);
		}else{
			holder.friend_tag.setVisibility(View.VISIBLE);
			holder.friend_tag.setText(noti.user.description);
		}

		// last_time is multiplied by 1000 before formatting, so 1500 becomes 1500000.
		String time = Utils.getDateString(this,
				Long.valueOf(noti.last_time) * 1000);
		holder.time.setText(time);

		String name = noti.user.getName();
		holder.friend_name_big.setText(name);
		// The default avatar is set first so a recycled row never keeps the previous user's image
		// while the remote one loads or when there is no URL.
		int rid = DefaultAvatarUtils.getDefaultDrawableId(noti.user.getId());
		holder.avatar.setImageResource(rid);
		String avaterUrl = noti.user.profile_image_url;
		if (avaterUrl !=null && !avaterUrl.equals("")){
			holder.avatar.loadFromDiskOrUrl(avaterUrl,null);
		}

		String info = getString(R.string.wants_to_follow_you_txt,
				noti.user.getName());
		holder.noti_info.setText(info);
		return convertView;
	}

	/**
	 * Caches a row's child views after the first inflation so getView can skip findViewById on
	 * recycled rows, and pos identifies the item bound last.
	 */
	class ViewHolder {
		public View infoLayout;
		public ImageViewNext avatar;
		public ImageView icon;
		public TextView noti_info;
		public TextView friend_name_big;
		public TextView time;
		public TextView friend_tag;

		public int pos;
	}

}
