/*
 * Base activity for tabbed screens that keep one fragment per tab in a shared container and switch
 * between them by hiding and showing. Subclasses register tabs in initFragments through
 * simpleAddTab, which reuses a fragment the FragmentManager already holds under the tab's name or
 * creates a new one. onCreate finds the tab view, runs init and initFragments, then activates the
 * starting tab, which reaches onTabChanged to show that tab's fragment. The current tab name is
 * saved under ACTIVE_TAB and read back on recreation, or from intent extras on first start.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fenlabex.ui.DigiTab;
import com.fenlabex.ui.DigiTabView;
import com.fenlabex.utils.LogUtility;

import java.util.HashMap;

public abstract class DigiTabActivity extends DigiBaseActivity 
	implements DigiTabView.OnTabChangedListener {

	public static enum IntentParam {
		ACTIVE_TAB,
	}
	
	private class TabFragmentMap extends HashMap<DigiTab, Fragment> {
		public static final long serialVersionUID = 0L;
	};
	
	private TabFragmentMap mTabFragmentMap = new TabFragmentMap();
	private DigiTabView mTabView;
	/**
	 * The fragment now shown; it is hidden when another tab is chosen.
	 */
	private Fragment mCurFragment;

	public abstract int getTabViewId();
	
	public abstract int getContentViewId();
	
	public String getDefaultTabName() {
		return null;
	}

	protected Fragment getCurFragment() {
		return mCurFragment;
	}
	
	protected String getCurTabName() {
		return mTabView.getCurTabName();
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tab view must be part of the subclass layout, since the lookup runs after the base
		// onCreate has set the content view.
		mTabView = (DigiTabView) findViewById(this.getTabViewId());
		mTabView.setOnTabChangedListener(this);
		init(savedInstanceState);
		initFragments();
		// Runs after initFragments so the tab map is filled when the first onTabChanged arrives.
		activeFirstTab(savedInstanceState);
	}

	protected void init(Bundle savedInstanceState) {

	}

	protected abstract void initFragments();

	/**
	 * Returns null when the tab view refuses the tab or instantiation fails; the tab name doubles
	 * as the fragment tag used when the fragment is added.
	 */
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
				// A fragment restored by the FragmentManager is hidden so it stays out of view
				// until its tab is selected.
				transaction.hide(outputFragment);
				transaction.commitAllowingStateLoss();
			}
			mTabFragmentMap.put(tab, outputFragment);
		}
		return outputFragment;

	}

	/**
	 * A saved or intent ACTIVE_TAB wins only if it names an existing tab; otherwise the tab view's
	 * first tab, then getDefaultTabName, is used. An extra naming a missing tab logs an error and
	 * falls back.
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
		if (mCurFragment != null && mCurFragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(mCurFragment);
			transaction.commitAllowingStateLoss();
		}

		mCurFragment = null;
		Fragment outputFragment = this.mTabFragmentMap.get(tab);
		if (outputFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (outputFragment.isAdded()) {
				transaction.show(outputFragment);
			} else {
				// Adding with the tab name as tag lets simpleAddTab find this fragment again after
				// recreation.
				transaction.add(getContentViewId(), outputFragment, tabName);
			}
			// Allowing state loss lets a switch go through after state has been saved, though such
			// a change may not survive a restore.
			transaction.commitAllowingStateLoss();
			mCurFragment = outputFragment;
		}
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
