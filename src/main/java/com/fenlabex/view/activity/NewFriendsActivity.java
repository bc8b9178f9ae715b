/*
 * Shows the new-friends list. On opening it clears the friend-request and suggestion notification
 * wrappers and adds a NewFriendListFragment if none exists. Local new-friend info is refreshed on
 * create and again on destroy. The menu's clear item removes all new-friend entries.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlabex.baseinfo.FriendRequestNotiInfoWrapper;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.SuggestFriendNotiInfoWrapper;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.NewFriendListFragment;

public class NewFriendsActivity extends DigiBaseActivity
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
		String key = "fragment";
		FriendRequestNotiInfoWrapper.getSingleton().clear();
		SuggestFriendNotiInfoWrapper.getSingleton().clear();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looked up by tag, so a fragment restored after recreation is reused instead of a second
		// one being added.
		Fragment fragment = fragmentManager.findFragmentByTag(key);
		if (fragment == null)
		{
			fragment = new NewFriendListFragment();
			// The fragment receives its layout and list control ids as arguments.
			Bundle b = new Bundle();
			b.putInt("LAYOUT_ID", R.layout.new_friend_list_view);
			b.putInt("CONTROL_ID", R.id.friend_list_view);
			fragment.setArguments(b);
			// commitAllowingStateLoss lets the add go through even after state was saved, though
			// the change may then be lost on restore.
			fragmentManager.beginTransaction().add(R.id.friend_list_view, fragment, key).commitAllowingStateLoss();
			}
		NewFriendInfoManager.getSingleton().updateLocalNewFriendsInfo();
	}
	
	@Override
	public void onDestroy()
	{
		NewFriendInfoManager.getSingleton().updateLocalNewFriendsInfo();
		super.onDestroy();
	}
	
	@Override
	public void applySelfActionBar()
	{
		super.applySelfActionBar();
		getSupportActionBar().setTitle(R.string.new_come_friends);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.new_friend_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		boolean result = false;
		switch (paramMenuItem.getItemId())
		{
			case R.id.clear:
				if (LogUtility.isEnable())
				{
					LogUtility.trace("new_friend_clear");
				}
				// Returns true to mark the item handled; other items go to the parent.
				NewFriendInfoManager.getSingleton().removeAll();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(paramMenuItem);
		}
		return result;
	}
}
