/*
 * Tabbed screen for finding and inviting friends, built on DigiTabActivity. It supplies the
 * layout, content container and tab view ids. It registers three tabs (Facebook friends, contacts,
 * search), each tied to a fragment class by a view id and a tag name. It also sets an action bar
 * showing an up arrow and a title instead of a home logo.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.fenlabex.view.R;
import com.fenlabex.view.fragment.DigiContactFriendsFragment;
import com.fenlabex.view.fragment.FaceBookFriendsFragment;
import com.fenlabex.view.fragment.FindFriendsFragment;

public class InviteFriendsActivity extends DigiTabActivity {
	
	/**
	 * Tag names passed to simpleAddTab, one for each tab.
	 */
	public static final String FACEBOOK_FRIENDS_TAB_NAME = "facebook_friends" ;
	public static final String CONTACT_FRIENDS_TAB_NAME = "contact_friends" ;
	public static final String SEARCH_FRIENDS_TAB_NAME = "search_friend" ;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.invite_tab;
	}

	@Override
	public int getContentViewId() {
		return R.id.content;
	}

	@Override
	public int getTabViewId() {
		return R.id.invite_friend_tab_view ;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void initFragments() {
		simpleAddTab(R.id.facebook_friends, FACEBOOK_FRIENDS_TAB_NAME, FaceBookFriendsFragment.class) ;
		simpleAddTab(R.id.contact_friends, CONTACT_FRIENDS_TAB_NAME, DigiContactFriendsFragment.class) ;
		simpleAddTab(R.id.search_friend, SEARCH_FRIENDS_TAB_NAME, FindFriendsFragment.class) ;
	}
	
	@Override
	public void applySelfActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowHomeEnabled(false) ;
		actionBar.setDisplayHomeAsUpEnabled(true) ;
		actionBar.setDisplayUseLogoEnabled(false) ;
		actionBar.setDisplayShowTitleEnabled(true) ;
		actionBar.setTitle(R.string.invite_and_find_friends);
	}
}
