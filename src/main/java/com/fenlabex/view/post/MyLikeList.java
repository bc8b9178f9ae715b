/*
 * Shows up to seven avatars of users who liked a post, or the retweeted original when there is
 * one. initData stores the post, draws once from the likes already loaded, then passes
 * getLikeListHandler to the post's updateLikeList. A message with what 1000 on that handler
 * triggers a redraw. Each redraw either rebuilds the avatar row from the post's likeList, skipping
 * duplicate user ids, or fills blank placeholders when only the like count is known. Tapping an
 * avatar opens Profile for that user when logged in.
 */
package com.fenlabex.view.post;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.profile.Profile;

import java.util.ArrayList;
import java.util.Iterator;

import net.frakbot.imageviewex.ImageViewNext;

public class MyLikeList extends LinearLayout {

	private PostBean postBean;

	public PostBean getPost() {
		// Likes always come from the original post when this one is a retweet. initData must run
		// first, because postBean is read without a null check.
		return postBean.retweeted_status == null ? postBean : postBean.retweeted_status;
	}

	/**
	 * Built with Handler(Callback), so it runs on the looper of the thread that constructs this
	 * view. Only what == 1000 causes a redraw.
	 */
	Handler getLikeListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				updateLikeList();
				break;
			default:
				break;
			}
			return false;
		}
	});
	private LinearLayout like_user_icons;
	/**
	 * Ids already drawn in the current rebuild. It is cleared each time the rebuild branch runs.
	 */
	private ArrayList<Integer> likeUserIdList = new ArrayList<Integer>();

	public MyLikeList(Context context) {
		super(context);
		this.context = context;
		LayoutInflater lif = LayoutInflater.from(this.context);
		lif.inflate(R.layout.post_detail_header_likelist, this, true);
		initUI();
	}

	public MyLikeList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater lif = LayoutInflater.from(this.context);
		lif.inflate(R.layout.post_detail_header_likelist, this, true);
		initUI();
	}

	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}

	private Context context;

	public void initUI() {
		like_user_icons = (LinearLayout) findViewById(R.id.like_user_icons);
	}

	public void initData(PostBean pb, DigiBaseActivity view) {
		this.postBean = pb;
		updateLikeList();
		getPost().updateLikeList(view, getLikeListHandler);
	}

	private void updateLikeList() {

		if (getPost().favorate_num_int != 0) {
			// This line only ever makes the view VISIBLE, and only when the logged-in user wrote
			// the post. Otherwise the visibility stays as it was.
			if (LoginInfo.getSingleton().getId() == getPost().userBean.getId()) {
				this.setVisibility(View.VISIBLE);
			}
			// count only picks the branch: zero loaded users means placeholders.
			int count = (getPost().likeList.size() > 7?7:getPost().likeList.size());
			
			if (count > 0) {

				like_user_icons.removeAllViews();
				likeUserIdList.clear();
				Iterator<UserBean> iter = getPost().likeList.iterator();
				FrameLayout userView;
				while (iter.hasNext()) {
					UserBean ub = iter.next();
					// drop users already shown
					if (likeUserIdList.contains(ub.getId())) {
						// Removes through the iterator, so the duplicate is dropped from the
						// post's own likeList, not just from the display. For example, ids [5, 9,
						// 5] draw 5 and 9 and leave the list as [5, 9].
						iter.remove();
					}else{
						userView = (FrameLayout) LayoutInflater.from(this.context).inflate(R.layout.post_detail_header_likelist_user, null);

						ImageViewNext iv = (ImageViewNext) userView.findViewById(R.id.like_user);
						iv.loadFromDiskOrUrl(ub.profile_image_url, null);
						like_user_icons.addView(userView);
						// The UserBean in the tag is what avatarClick reads.
						userView.setTag(ub);
						userView.setOnClickListener(avatarClick);
						
						likeUserIdList.add(ub.getId());	
					}
				}

			} else {
				// no users loaded yet: show empty placeholders
				int num = (getPost().favorate_num_int > 7 ? 7 : getPost().favorate_num_int);
				// The placeholder count is capped at seven: for example, favorate_num_int 12 gives
				// 7 placeholders and 3 gives 3. Placeholders carry no tag or listener, so tapping
				// them does nothing.
				like_user_icons.removeAllViews();
				for (int i = 0; i < num; i++) {
					like_user_icons.addView(LayoutInflater.from(this.context).inflate(R.layout.post_detail_header_likelist_user, null));
				}
			}
		} else {
			// INVISIBLE keeps the row's space in the layout.
			this.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Ignores taps when not authorized or when the view has no UserBean tag.
	 */
	private OnClickListener avatarClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (LoginInfo.getSingleton().isAuthorized()) {
				if (v != null && v.getTag() != null) {
					UserBean ub = (UserBean) v.getTag();
					gotoProfile(ub);
				}
			}
		}
	};

	private void gotoProfile(UserBean ub) {

		Intent i = new Intent(this.context, Profile.class);
		i.putExtra("USER_ID", ub.getId());
		this.context.startActivity(i);

	}

}
