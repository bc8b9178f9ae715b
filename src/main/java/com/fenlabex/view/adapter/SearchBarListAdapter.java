/*
 * Shows a searchable list of users with avatar, name and an optional follow button.
 * fanslist.backlist holds every user and fanslist.list holds the rows on show. searchByKey refills
 * list with the backlist users whose names contain the key, then refreshes the view. Tapping a row
 * opens that user's profile. The follow button calls follow or unFollow on the user and flips its
 * local flag.
 */
package com.fenlabex.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.JFansList;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.Profile;

import java.util.Iterator;
import java.util.Locale;

import net.frakbot.imageviewex.ImageViewNext;

public class SearchBarListAdapter extends BaseAdapter {
	private JFansList fanslist;
	protected LayoutInflater listContainer;
	private String lastSearchKey;
	private Context context;
	private Handler handler;
	/**
	 * Off by default, so the follow button stays hidden until setFollowSwitch(true) is called.
	 */
	private boolean followSwitch = false;

	public SearchBarListAdapter(Context context, JFansList list, Handler handler) {
		listContainer = LayoutInflater.from(context);
		this.context = context;
		this.fanslist = list;
		this.handler = handler;
	}

	public DigiApplication getApp() {
		return (DigiApplication) this.context.getApplicationContext();
	}

	public final class ViewHolder {
		public ImageViewNext friend_avatar;
		public TextView friend_name;
		public Button btn_follow;
		public LinearLayout fans_list_linear;
	}

	@Override
	public int getCount() {
		return fanslist.list.size();
	}

	@Override
	public Object getItem(int position) {
		return fanslist.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.fans_list_item, null);
			holder.fans_list_linear = (LinearLayout) convertView
					.findViewById(R.id.fans_list_linear);
			holder.friend_avatar = (ImageViewNext) convertView
					.findViewById(R.id.friend_avatar);
			holder.friend_name = (TextView) convertView
					.findViewById(R.id.friend_name);
			holder.btn_follow = (Button) convertView
					.findViewById(R.id.btn_follow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserBean userbean = fanslist.list.get(position);
		// Each row stores its user id under the profile_uid key; rowClickListener reads it back
		// from the tapped view.
		holder.fans_list_linear.setTag(R.id.profile_uid, userbean.getId());
		holder.fans_list_linear.setOnClickListener(rowClickListener);
		// A default avatar chosen from the user id is shown at once, before the remote image is
		// loaded.
		holder.friend_avatar.setImageResource(DefaultAvatarUtils
				.getDefaultDrawableId(userbean.getId()));//初始一个加载图标
		// Id 10000 gets a fixed name string and app icon, and its avatar URL is not loaded.
		if (userbean.getId() == 10000) {
			holder.friend_name.setText(R.string.didi_team);
			holder.friend_avatar
					.setImageResource(R.drawable.ic_digi);
		} else {
			final String profileImageUrl = userbean.profile_image_url2;
			holder.friend_avatar.loadFromDiskOrUrl(profileImageUrl, null);
			holder.friend_name.setText(userbean.getName());
		}
		if (followSwitch) {
			if (userbean.isFollow == 0) {// 当前还没有follow
				holder.btn_follow.setBackgroundResource(R.drawable.btn_style_green);
				holder.btn_follow.setText(R.string.follow);
				holder.btn_follow.setTextColor(Color.WHITE);
			} else {
				holder.btn_follow.setBackgroundResource(R.drawable.btn_style_gray);
				holder.btn_follow.setText(R.string.unfollow);
				holder.btn_follow.setTextColor(Color.GRAY);
			}
			// The button carries its own UserBean, so the shared listener knows which user to
			// follow or unfollow.
			holder.btn_follow.setTag(userbean);
			holder.btn_follow.setOnClickListener(followClickListener);
			holder.btn_follow.setVisibility(View.VISIBLE);
		} else {
			holder.btn_follow.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Sets the bitmap only when the ImageView's tag still equals the loaded URL, so a recycled
	 * view does not show a picture fetched for an earlier row.
	 */
	private AsyncImageLoader.ImageCallback avatarImageCallback = new AsyncImageLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl) {
			String tag = (String) imageView.getTag();
			if (tag.equals(imageUrl)) {
				if (imageDrawable != null) {
					imageView.setImageBitmap(imageDrawable);
				}
			}

		}
	};

	/**
	 * A null key changes nothing. Otherwise the visible list is cleared and rebuilt from backlist
	 * with the trimmed key.
	 */
	public final void searchByKey(String key) {
		if (key != null) {
			lastSearchKey = key.trim();
			fanslist.list.clear();
			searchBackendList();
			super.notifyDataSetChanged();
		}
	}

	private void searchBackendList() {
		Iterator<UserBean> iterator = fanslist.backlist.iterator();
		while (iterator.hasNext()) {
			UserBean item = iterator.next();
			if (isSeachKeyMatch(item, lastSearchKey)) {
				fanslist.list.add(item);
			}

		}

	}

	/**
	 * Case-insensitive substring match using the default locale. An empty key matches every name,
	 * since any string contains the empty string.
	 */
	public boolean isSeachKeyMatch(UserBean item, String key) {
		key = key.toLowerCase(Locale.getDefault());
		String name = item.getName();
		name = name.toLowerCase(Locale.getDefault());
		if(name.contains(key)){
			return true;
		} else {
			return false;
		}
	}

	View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids of 0 or below open nothing.
			int uid = (Integer) v.getTag(R.id.profile_uid);
			Intent intentEdit = new Intent(context, Profile.class);
			Bundle mBundle = new Bundle();
			if (uid > 0) {
				mBundle.putInt("USER_ID", uid);
				intentEdit.putExtras(mBundle);
				context.startActivity(intentEdit);
			}
		}
	};

	View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only isFollow values 0 and 1 are toggled. The local flag flips right after the
			// request is started, without waiting for its outcome.
			UserBean ub = (UserBean) v.getTag();
			if (ub != null) {
				if (ub.isFollow == 1) {// 已经follow
					ub.unFollow(context, handler);
					ub.isFollow = 0;
				} else if (ub.isFollow == 0) {
					ub.follow(context, handler);
					ub.isFollow = 1;
				}
			}
		}
	};

	public void setFollowSwitch(boolean value) {
		followSwitch = value;
	}
}
