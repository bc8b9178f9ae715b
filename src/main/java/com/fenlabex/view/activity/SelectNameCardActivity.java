/*
 * Hosts SelectNameCardFragment in the friend_list_view container of layout_new_friends and
 * refreshes the local new-friend info on every creation. The enums declare the intent keys
 * (UserId, Name, IsContact) and result codes tied to this screen.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.SelectNameCardFragment;

public class SelectNameCardActivity extends DigiBaseActivity {	
	
	public enum IntentParam{
		UserId,
		Name,
		IsContact
	}
	public enum ResultCode{
		None,
		Success
	}
	 
	@Override
	protected int getContentViewLayout() {
		return R.layout.layout_new_friends;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final String fragTag = "fragment";
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(fragTag);
				
		// Adds the fragment only when no tagged one exists, so a recreated activity keeps its
		// restored fragment; commitAllowingStateLoss avoids an exception if state was already
		// saved.
		if (null == fragment)
		{
			
			fragment = new SelectNameCardFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			fm.beginTransaction()
					.add(R.id.friend_list_view, fragment, fragTag)
					.commitAllowingStateLoss();					
		}
		
		NewFriendInfoManager.getSingleton().updateLocalNewFriendsInfo();
		
		
	}

	@Override
	public void applySelfActionBar()
	{
		super.applySelfActionBar();	
	}	
}
