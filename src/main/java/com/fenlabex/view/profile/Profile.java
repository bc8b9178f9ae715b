package com.fenlabex.view.profile;

import android.os.Bundle;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * A user's space, opened with the extras "USER_ID" (int) and "type": titled with the user's name,
 * with the counts of posts, followers, followings and likes on top (MyProfileBtnsNew).
 * The user's posts come with the social feed (FeedsManager.loadData4User), which is not in the
 * build yet.
 */
public class Profile extends DigiBaseActivity {

	private UserBean mUser;

	@Override
	protected int getContentViewLayout() {
		return R.layout.profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mUser = UserInfoManager.getSingleton().getUser(getIntent().getIntExtra("USER_ID", 0));
		super.onCreate(savedInstanceState);
		if (mUser != null) {
			new MyProfileBtnsNew<Profile>(this, mUser.getId()).initData(mUser);
		}
	}

	@Override
	public void applySelfActionBar() {
		super.applySelfActionBar();
		if (mUser != null) {
			getSupportActionBar().setTitle(mUser.getShowName());
		}
	}
}
