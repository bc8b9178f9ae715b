/*
 * Hosts a CallFriendFragment in the friend list container of the new-friends layout, adding it
 * only once by tag, and then asks NewFriendInfoManager to refresh its local new-friend data on
 * each creation.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.CallFriendFragment;

public class CallFriendActivity extends DigiBaseActivity
{
	@Override
	protected int getContentViewLayout()
	{
		return R.layout.layout_new_friends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		String tag = "fragment";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// A fragment restored under the same tag after re-creation is reused, so the list is not
		// added twice.
		if(null == fragment)
		{
			fragment = new CallFriendFragment();
			Bundle bundle = new Bundle();

			fragment.setArguments(bundle);
			// commitAllowingStateLoss lets the add go through even after state was saved,
			// accepting that it may be lost on restore.
			fragmentManager.beginTransaction().add(R.id.friend_list_view, fragment, tag).commitAllowingStateLoss();
		}
		
		NewFriendInfoManager.getSingleton().updateLocalNewFriendsInfo();
	}

	@Override
	public void applySelfActionBar()
	{
		super.applySelfActionBar();
	}

}
