/*
 * Base activity for tabbed screens whose fragments sit in a ViewPager, with each tab selecting a
 * page. Subclasses register tabs in initFragments through simpleAddTab, which appends the tab's
 * fragment to a list whose order fixes the page positions and records that position for the tab.
 * onCreate finds the tab view and the pager, runs init and initFragments, sets the adapter over
 * the list, and then activates the starting tab. Tab changes move the pager to the stored
 * position, and the current tab name is saved under ACTIVE_TAB for recreation.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.fenlabex.ui.DigiTab;
import com.fenlabex.ui.DigiTabView;
import com.fenlabex.utils.LogUtility;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class DigiViewPagerTabActivity extends DigiBaseActivity 
	implements DigiTabView.OnTabChangedListener {

	public static enum IntentParam {
		ACTIVE_TAB,
	}

	/**
	 * Maps each tab to its page position in the fragment list.
	 */
	private class TabFragmentMap extends HashMap<DigiTab, Integer> {
		public static final long serialVersionUID = 0L;
	};
	/**
	 * Fragments in page order, the order in which tabs were added.
	 */
	private class FragmentList extends LinkedList<Fragment> {
		public static final long serialVersionUID = 0L;
	};
	/**
	 * Reads the fragment list directly, so its count reflects every tab added before the adapter
	 * is set.
	 */
	private class MyFragemntPagerAdapter extends FragmentPagerAdapter {

		MyFragemntPagerAdapter() {
			super(DigiViewPagerTabActivity.this.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int index) {
			// FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
			// that position yet.
			return mFragmentList.get(index);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

	}

	private TabFragmentMap mTabFragmentMap = new TabFragmentMap();
	private FragmentList mFragmentList = new FragmentList();

	private DigiTabView mTabView;
	private ViewPager mViewPager;

	protected abstract void initFragments();

	public abstract int getTabViewId();

	public abstract int getContentViewId();

	public String getDefaultTabName() {
		return null;
	}

	protected String getCurTabName() {
		return mTabView.getCurTabName();
	}

	protected void init(Bundle savedInstanceState) {

	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabView = (DigiTabView) findViewById(this.getTabViewId());
		mTabView.setOnTabChangedListener(this);
		int contentViewId = this.getContentViewId();
		// The view with this id must be a ViewPager, since the result is cast to one.
		mViewPager = (ViewPager)findViewById(contentViewId);
		init(savedInstanceState);
		initFragments();
		// Set after initFragments so the adapter's first count includes all tabs.
		mViewPager.setAdapter(new MyFragemntPagerAdapter());
		activeFirstTab(savedInstanceState);
	}

	protected Fragment simpleAddTab(int id, String name, Class<? extends Fragment> fragmentClass) {
		FragmentManager fragMng = getSupportFragmentManager();
		Fragment outputFragment = null;
		DigiTab tab = mTabView.addTab(id, name);
		if (tab != null) {
			Fragment oldFragment = fragMng.findFragmentByTag(name);
			outputFragment = oldFragment;
			if (outputFragment == null) {
				if (fragmentClass != null) {
					try {
						outputFragment = fragmentClass.newInstance();
					} catch (Throwable t) {
						LogUtility.error(t);
					}
				}
			} else {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// A fragment restored by the FragmentManager is hidden before it is handed to the
				// pager.
				transaction.hide(outputFragment);
				transaction.commitAllowingStateLoss();
			}
			// the tab maps to the fragment's position in the pager
			mTabFragmentMap.put(tab, mFragmentList.size());
			mFragmentList.add(outputFragment);
		}
		return outputFragment;

	}

	/**
	 * A saved or intent ACTIVE_TAB wins only if it names an existing tab; otherwise the tab view's
	 * first tab, then getDefaultTabName, is used.
	 */
	protected String getFirstTabName(Bundle savedInstanceState) {
		String outputName = mTabView.getFristTabName();
		if (outputName == null) {
			outputName = this.getDefaultTabName();
		}

		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) {
			String inputName = savedInstanceState.getString(IntentParam.ACTIVE_TAB.name());
			DigiTab tab = mTabView.getTabByName(inputName);
			if (tab != null) {
				outputName = inputName;
			} else {
				LogUtility.error("find tab failed");
			}
		}

		return outputName;
	}

	private void activeFirstTab(Bundle savedInstanceState) {
		String firstTabName = this.getFirstTabName(savedInstanceState);
		activeTab(firstTabName);
	}

	protected void activeTab(String tabName) {
		mTabView.activateTabByName(tabName);
	}

	@Override
	public void onTabNotChanged(String tabName, DigiTab tab) {

	}


	@Override
	public void onTabChanged(String tabName, DigiTab tab) {
		// With tabs added as A, B, C the stored positions are 0, 1, 2, so selecting C moves the
		// pager to page 2.
		int index = this.mTabFragmentMap.get(tab);
		mViewPager.setCurrentItem(index);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Nothing is saved when no tab is current, so recreation falls back to the first or
		// default tab.
		if (mTabView.getCurTabName() != null) {
			outState.putString(IntentParam.ACTIVE_TAB.name(), mTabView.getCurTabName());
		}
		super.onSaveInstanceState(outState);
	}


}
