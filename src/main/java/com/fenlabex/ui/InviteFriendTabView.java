/*
 * Treats chosen child views of this layout as named tabs and tracks which one is current. addTab
 * finds a child by resource id, stores it in a name-to-tab map and makes this view its click
 * handler. Clicks and activateTabByName both end in activateTab, which puts every registered tab
 * in state 1 and the chosen one in state 2, records it and its name as current, and tells the
 * listener. Clicking the tab that is already current fires onTabNotChanged instead.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class InviteFriendTabView extends LinearLayout implements
		View.OnClickListener {
	public static class InviteFriendTabMap extends HashMap<String, InviteFriendTab> {
	}

	private String mCurTabName;
	private InviteFriendTab mCurTab;

	private InviteFriendTabMap mInviteFriendTabs = new InviteFriendTabMap();

	public interface OnTabChangedListener {
		void onTabChanged(String mCurTabName, InviteFriendTab mCurTab);
		void onTabNotChanged(String mCurTabName, InviteFriendTab mCurTab);
	}
	
	private OnTabChangedListener mTabChangedListener;

	public InviteFriendTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InviteFriendTab addTab(int resId, String tabName) {
		// Returns null without registering anything when no view with this id exists in the
		// hierarchy; a repeated name replaces the earlier tab in the map, but that tab keeps this
		// view as its click handler.
		InviteFriendTab tab = (InviteFriendTab)findViewById(resId);

		if (tab == null)
			return null;
		else {
			mInviteFriendTabs.put(tabName, tab);
			tab.setOnClickListener(this);
			return tab;
		}
	}

	/**
	 * Gives the name registered for child 0 if that child is a tab. Otherwise it gives the first
	 * name the HashMap iterator yields, which follows hash order rather than layout order, or null
	 * when no tab is registered.
	 */
	public String getFristTabName() {

		View v = this.getChildAt(0);

		Set<Entry<String, InviteFriendTab>> entrys = mInviteFriendTabs.entrySet();
		Iterator<Entry<String, InviteFriendTab>> iter = entrys.iterator();
		String key = null;
		while (iter.hasNext()) {
			Entry<String, InviteFriendTab> entry = iter.next();
			InviteFriendTab val = entry.getValue();
			if (val == v) {
				return entry.getKey();
			}
		}
		// the first child is not a registered tab: fall back to any tab name
		Iterator<Entry<String, InviteFriendTab>> it = mInviteFriendTabs
				.entrySet().iterator();
		if (it.hasNext()) {
			Entry<String, InviteFriendTab> entry = it.next();
			key = entry.getKey();
		} else {
			Set<String> ks = mInviteFriendTabs.keySet();
			if (!ks.isEmpty()) {
				key = ks.iterator().next();
			}
		}

		return key;
	}

	public InviteFriendTab getTabByName(String tag) {
		if (tag != null) {
			Set<Entry<String, InviteFriendTab>> entrys = mInviteFriendTabs
					.entrySet();
			Iterator<Entry<String, InviteFriendTab>> iter = entrys.iterator();
			while (iter.hasNext()) {
				Entry<String, InviteFriendTab> entry = iter.next();
				String key = entry.getKey();
				InviteFriendTab val = entry.getValue();
				if (key.equals(tag))
					return val;
			}
		}
		return null;
	}

	/**
	 * Unknown names and the current tab are ignored here, so onTabNotChanged is only reached
	 * through a click.
	 */
	public void activateTabByName(String tag) {
		InviteFriendTab tab = this.getTabByName(tag);
		if ((tab != null) && (tab != mCurTab))
			activateTab(tab);
	}

	private void activateTab(InviteFriendTab tab) {
		if (mCurTab == tab) {
			if (mCurTab != null && mCurTabName != null && null != mTabChangedListener) {
				mTabChangedListener.onTabNotChanged(mCurTabName, mCurTab);
			} 
			return;
		}
		Set<Entry<String, InviteFriendTab>> entrys = mInviteFriendTabs
				.entrySet();
		Iterator<Entry<String, InviteFriendTab>> iter = entrys.iterator();
		// Resets every tab to state 1 and finds the target's name by identity; if one tab was
		// added under two names, whichever the iterator reaches last becomes the current name.
		while (iter.hasNext()) {
			Entry<String, InviteFriendTab> entry = iter.next();
			String key = entry.getKey();
			InviteFriendTab val = entry.getValue();
			// 1: normal state
			val.setState(1);
			if (val == tab)
				mCurTabName = key;
		}
		// 2: pressed state
		tab.setState(2);

		mCurTab = tab;

		if (null != mTabChangedListener) {
			mTabChangedListener.onTabChanged(mCurTabName, mCurTab);
		}
	}

	/**
	 * Matches the clicked view by identity against the registered tabs; clicks from any other view
	 * are ignored.
	 */
	public void onClick(View v) {
		InviteFriendTab tab = null;
		Set<Entry<String, InviteFriendTab>> entrys = mInviteFriendTabs.entrySet();
		Iterator<Entry<String, InviteFriendTab>> iter = entrys.iterator();
		while (iter.hasNext()) {
			Entry<String, InviteFriendTab> entry = iter.next();
			InviteFriendTab val = entry.getValue();
			if (val == v) {
				tab = val;
				break;
			}
		}

		if (tab != null)
			activateTab(tab);
	}

	public OnTabChangedListener getOnTabChangedListener() {
		return mTabChangedListener;
	}

	public void setOnTabChangedListener(OnTabChangedListener mTabChangedListener) {
		this.mTabChangedListener = mTabChangedListener;
	}

	/**
	 * Null until a tab is first activated.
	 */
	public String getCurTabName() {
		return mCurTabName;
	}

}
