/*
 * Tab bar that registers DigiTab children under names and keeps the chosen tab pressed. addTab
 * finds a child by id, stores it in the name map and makes this view its click listener. A click
 * looks the tab up in the map and calls activateTab, which resets every registered tab to normal,
 * presses the chosen one, records it and its name, then calls onTabChanged. Activating the tab
 * that is already current calls onTabNotChanged instead.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DigiTabView extends LinearLayout implements View.OnClickListener {
	
	private OnTabChangedListener mTabChangedListener;
	private String  mCurTabName;
	private DigiTab mCurTab;
	
	public DigiTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DigiTab addTab(int tabLayoutId, String tabName) {
		// Searches only this view's descendants, so the layout must already be inflated; an
		// unknown id returns null and registers nothing.
		DigiTab tab = (DigiTab) findViewById(tabLayoutId);
		if (tab == null) {
			return null;
		}
		
		// Adding under a name that is already taken replaces the earlier tab.
		mInviteFriendTabs.put(tabName, tab);
		tab.setOnClickListener(this);
		return tab;
	}
	
	/**
	 * Returns the name of the tab that is this view's first child. If that child is not
	 * registered, it returns the first key in HashMap iteration order, which is not insertion
	 * order. Returns null when no tab is registered.
	 */
	public String getFristTabName() {
		View firstChild = getChildAt(0);
		
		Iterator<Entry<String, DigiTab>> iter = mInviteFriendTabs.entrySet().iterator();
		while (iter.hasNext()) {
	        Map.Entry<String, DigiTab> entry = (Map.Entry<String, DigiTab>) iter.next();
	        String key = (String) entry.getKey();
	        DigiTab val = (DigiTab) entry.getValue();
	        if (val == firstChild) {
	        	return key;
	        }
		}
		
		iter = mInviteFriendTabs.entrySet().iterator();
		if (iter.hasNext()) {
			 Map.Entry<String, DigiTab> entry = (Map.Entry<String, DigiTab>) iter.next();
			 String key = (String) entry.getKey();
			 return key;
		}
		
		Set<String> sets = mInviteFriendTabs.keySet();
		if (!sets.isEmpty()) {
			String key = sets.iterator().next();
			return key; 
		}
		return null;
	}
    
    public DigiTab getTabByName(String name) {
    	if (null == name) {
    		return null;
    	}
    	
    	Iterator<Entry<String, DigiTab>> iter = mInviteFriendTabs.entrySet().iterator();
		while (iter.hasNext()) {
	        Map.Entry<String, DigiTab> entry = (Map.Entry<String, DigiTab>) iter.next();
	        String key = (String) entry.getKey();
	        DigiTab val = (DigiTab) entry.getValue();
	        // Keys are never null here because each comes from a name passed to addTab and used
	        // with put.
	        if (key.equals(name)) {
	        	return val;
	        }
		}
		return null;
    }
    
    public void activateTabByName(String name) {
    	DigiTab tab = getTabByName(name);
    	// Skips the current tab, so unlike activateTab this never triggers onTabNotChanged.
    	if (tab != null && tab != mCurTab) {
    		activateTab(tab);
    	}
    }
	
	public void activateTab(DigiTab tab) {
		
		// Reselecting the current tab only reports onTabNotChanged and changes no states.
		if (mCurTab == tab) {
			if (mCurTab != null && mCurTabName != null && mTabChangedListener != null) {
				mTabChangedListener.onTabNotChanged(mCurTabName, mCurTab);
			}
			return;
		}
		
		Iterator<Entry<String, DigiTab>> iter = mInviteFriendTabs.entrySet().iterator();
		while (iter.hasNext()) {
	        Map.Entry<String, DigiTab> entry = (Map.Entry<String, DigiTab>) iter.next();
	        String key = (String) entry.getKey();
	        DigiTab val = (DigiTab) entry.getValue();
	        // Each registered tab is reset first, so only the chosen one ends up pressed.
	        val.setState(DigiTab.STATE_NORMAL);
	        if (val == tab) {
	        	mCurTabName = key;
	        }
		}
		
		// A tab that is not in the map is still pressed and made current, but mCurTabName keeps
		// its previous value.
		tab.setState(DigiTab.STATE_PRESSED);
		mCurTab = tab;
		if (mTabChangedListener != null) {
		    mTabChangedListener.onTabChanged(mCurTabName, mCurTab);
		}
	}
	
    @Override
    public void onClick(View v) {
    	DigiTab tab_v = null;
    	
    	Iterator<Entry<String, DigiTab>> iter = mInviteFriendTabs.entrySet().iterator();
		while (iter.hasNext()) {
	        Map.Entry<String, DigiTab> entry = (Map.Entry<String, DigiTab>) iter.next();
	        DigiTab val = (DigiTab) entry.getValue();
	        // Identity comparison, so only clicks on registered tabs activate anything.
	        if (val == v) {
	        	tab_v = val;
	        	break;
	        }
		}
		
		if (tab_v != null) {
			activateTab(tab_v);
		}
    }
	
	/**
	 * Maps names to tabs; as a HashMap its iteration order is unspecified.
	 */
	private InviteFriendTabMap mInviteFriendTabs = new InviteFriendTabMap();
	@SuppressWarnings("serial")
	public static class InviteFriendTabMap extends HashMap<String, DigiTab> { }
    
	/**
	 * onTabChanged fires after the new tab is pressed and recorded; onTabNotChanged fires when the
	 * current tab is activated again.
	 */
	public static interface OnTabChangedListener {
		
		void onTabChanged(String tabName, DigiTab tab);
		void onTabNotChanged(String tabName, DigiTab tab);
	}

    public OnTabChangedListener getOnTabChangedListener() {
		return mTabChangedListener;
	}
    
	public void setOnTabChangedListener(OnTabChangedListener mTabChangedListener) {
		this.mTabChangedListener = mTabChangedListener;
	}
	
	public String getCurTabName() {
	    return mCurTabName;
    }
	
	public DigiTab getCurTab() {
	    return mCurTab;
    }
}
