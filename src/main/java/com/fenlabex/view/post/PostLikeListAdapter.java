/*
 * Renders each user who liked a post as an avatar, a name and a follow button. It reads the same
 * list PostLikeList shows, taking likes from the retweeted original when there is one. Rows are
 * recycled through a ViewHolder stored in each row view's tag. Tapping the avatar or the name
 * opens Profile for that user. The follow button calls follow or unFollow, flips the user's
 * isFollow flag locally, then redraws every row.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.fenlabex.view.profile.Profile;

import net.frakbot.imageviewex.ImageViewNext;

public class PostLikeListAdapter extends BaseAdapter {
	private PostBean postBean;
	private Context context;
	protected LayoutInflater listContainer;
	/**
	 * Holds the position most recently passed to getView.
	 */
	protected int curIndex = 0;
	/**
	 * Both colors are read once in the constructor. Black text goes with the gray unfollow button
	 * and white text with the green follow button.
	 */
	ColorStateList colorBlack;
	ColorStateList colorWhite;

	public DigiApplication getApp() {
		return ((DigiApplication) context.getApplicationContext());
	}

	public PostLikeListAdapter(Context context, PostBean pb) {
		listContainer = LayoutInflater.from(context);
		this.context = context;
		postBean = pb;
		colorBlack = context.getResources().getColorStateList(R.color.color_black);
		colorWhite = context.getResources().getColorStateList(R.color.color_white);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		curIndex = position;
		ViewHolder holder;
		// A new row inflates the layout and caches its three views in a ViewHolder. A recycled row
		// reuses them and clears the old avatar first.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.post_like_list_item,
					null);
			holder.user_avatar = (ImageViewNext) convertView
					.findViewById(R.id.user_avatar);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.follow_btn = (Button) convertView
					.findViewById(R.id.follow_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			resetViewHolder(holder);
		}
		UserBean ub;
		if (postBean.retweeted_status == null) {
			ub = postBean.likeList.get(position);
		} else {
			ub = postBean.retweeted_status.likeList.get(position);
		}
		// The default drawable, chosen from the user id, shows until loadFromDiskOrUrl supplies
		// the real picture.
		holder.user_avatar.setImageResource(DefaultAvatarUtils
				.getDefaultDrawableId(ub.getId()));
		holder.user_avatar.loadFromDiskOrUrl(ub.profile_image_url, null);
		
		// The user is copied into a final local so the anonymous listener can use it. The name
		// click instead reads the user back from the view's tag.
		final UserBean avatarUser = ub;
		holder.user_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoProfile(avatarUser);
			}
		});
		
		holder.user_name.setText(ub.getName());
		holder.user_name.setTag(ub);
		holder.user_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoProfile((UserBean) v.getTag());
			}
		});
		
		// The signed-in user's own row gets no follow button.
		if (ub.getId() == LoginInfo.getSingleton().getId()) {
			holder.follow_btn.setVisibility(View.GONE);
		} else {
			holder.follow_btn.setVisibility(View.VISIBLE);
			if (ub.isFollow==1) {
				holder.follow_btn.setBackgroundResource(R.drawable.btn_style_gray);
				holder.follow_btn.setTextColor(colorBlack);
				holder.follow_btn.setText(R.string.unfollow);
			} else {
				holder.follow_btn.setBackgroundResource(R.drawable.btn_style_green);
				holder.follow_btn.setTextColor(colorWhite);
				holder.follow_btn.setText(R.string.follow);
			}
			// The tag carries this row's user to followBtnClick, since that one listener serves
			// every row.
			holder.follow_btn.setTag(ub);
			holder.follow_btn.setOnClickListener(followBtnClick);
		}
		return convertView;
	}

	/**
	 * listview 中点击的某个item的按钮操作回调用函数
	 */
	View.OnClickListener followBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserBean ub = (UserBean) v.getTag();
			if (ub != null) {
				// Only the values 1 and 0 are flipped. Any other isFollow value is left as it is,
				// though the rows are still redrawn.
				if (ub.isFollow==1) {
					ub.unFollow(context);
					ub.isFollow=0;
				} else if(ub.isFollow==0){
					ub.follow(context);
					ub.isFollow=1;
				}
				// Redrawing makes getView restyle the button from the updated isFollow.
				notifyDataSetChanged();
			}
		}
	};

	private void gotoProfile(UserBean ub) {
		Intent i = new Intent(context, Profile.class);
		i.putExtra("USER_ID", ub.getId());
		context.startActivity(i);
	}

	private void resetViewHolder(ViewHolder listItemView) {
		// Clears the bitmap left over from the row this view showed before.
		listItemView.user_avatar.setImageBitmap(null);
	}

	public final class ViewHolder {
		public ImageViewNext user_avatar;
		public TextView user_name;
		public Button follow_btn;
	}

	@Override
	public int getCount() {
		return postBean.retweeted_status == null ? postBean.likeList.size()
				: postBean.retweeted_status.likeList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; each row's user is reached through its views' tags instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Expects the ImageView's tag to be a PostBean and sets the bitmap only when the loaded URL
	 * equals that post's bmiddle_pic, so a view reused for another post does not get an old image.
	 * openAnim is always false, so a match always sets the bitmap.
	 */
	AsyncImageLoader.ImageCallback imageCallBack = new AsyncImageLoader.ImageCallback() {
		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl) {
			PostBean pb = (PostBean) imageView.getTag();
			if (imageDrawable != null
					&& imageUrl.equals(pb.bmiddle_pic)) {
				boolean openAnim = false;
				if (!openAnim) {
					imageView.setImageBitmap(imageDrawable);
				}
			}
		}
	};
}
