/*
 * Base class for a screen with a DigiTabView bar over a content container, showing one child
 * fragment per tab and switching between them with hide and show rather than replace. Subclasses
 * supply the two view ids and call simpleAddTab from initFragments to register each tab with its
 * fragment. onCreateView runs init, then initFragments, then activates the starting tab, which is
 * chosen from saved state, the arguments or the first tab. onTabChanged hides the current fragment
 * and shows or adds the one mapped to the new tab, tagging it with the tab name so simpleAddTab
 * can find it again after recreation. The active tab name is saved under ACTIVE_TAB.
 */
package com.fenlabex.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.ui.DigiTab;
import com.fenlabex.ui.DigiTabView;
import com.fenlabex.utils.LogUtility;

import java.util.HashMap;

public abstract class DigiTabFragment extends DigiBaseFragment implements DigiTabView.OnTabChangedListener
{
    public static enum IntentParam
    {
        ACTIVE_TAB
    }

    private DigiTabView mTabView;
    private Fragment mCurFragment;
    private TabFragmentMap mTabFragmentMap = new TabFragmentMap();

    public abstract int getContentViewId();

    public abstract int getTabViewId();

    protected abstract void initFragments();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View retView = super.onCreateView(inflater, container, savedInstanceState);

        mTabView = (DigiTabView) retView.findViewById(getTabViewId());
        mTabView.setOnTabChangedListener(this);

        // Tabs must exist before activeFirstTab, which looks the starting tab up by name.
        init(retView, savedInstanceState);
        initFragments();
        
        activeFirstTab(savedInstanceState);

        return retView;
    }

    /**
     * Maps each tab to its fragment; a value can be null when no class was given or instantiation
     * failed.
     */
    private class TabFragmentMap extends HashMap<DigiTab, Fragment>
    {
        public static final long serialVersionUID = 0;
    }

    protected void init(View view, Bundle savedInstanceState)
    {

    }

    public String getDefaultTabName()
    {
        return null;
    }

    protected Fragment getCurFragment()
    {
        return mCurFragment;
    }

    protected String getCurTabName()
    {
        return mTabView.getCurTabName();
    }

    /**
     * Returns null when addTab yields no tab. A fragment already in the activity's manager under
     * the tab-name tag is reused but hidden, so only the active tab shows. Otherwise a new
     * instance is built with the no-arg constructor, and a failure is logged and leaves null.
     */
    protected Fragment simpleAddTab(int iconId, String tabName, Class<? extends Fragment> fragmentClass)
    {
        Fragment newFragment = null;
        FragmentManager fm = getActivity().getSupportFragmentManager();

        DigiTab tab = mTabView.addTab(iconId, tabName);
        if (tab != null)
        {
            newFragment = fm.findFragmentByTag(tabName);
            if (newFragment == null)
            {
                if (fragmentClass != null)
                {
                    try
                    {
                        newFragment = fragmentClass.newInstance();
                    } catch (Throwable e)
                    {
                        LogUtility.error(e);
                    }
                }
            }
            else
            {
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                trans.hide(newFragment);
                trans.commitAllowingStateLoss();
            }
            mTabFragmentMap.put(tab, newFragment);
        }
        
        return newFragment;
    }

    /**
     * Priority is the ACTIVE_TAB value in saved state, or in the arguments when there is no saved
     * state, then the view's first tab name, then getDefaultTabName. For example, a saved "chat"
     * wins over arguments asking for "home".
     */
    protected String getFirstTabName(Bundle paramBundle)
    {
        String fristTab = mTabView.getFristTabName();
        if (fristTab == null)
        {
            fristTab = getDefaultTabName();
        }

        if (paramBundle == null)
        {
            paramBundle = getArguments();
        }
        if (paramBundle != null)
        {
            String tabName = paramBundle.getString(IntentParam.ACTIVE_TAB.name());
            // A missing key or a name that matches no tab is logged and ignored, keeping the
            // fallback.
            if (mTabView.getTabByName(tabName) != null)
            {
                fristTab = tabName;
            }
            else
            {
                LogUtility.error("find tab failed");
            }
        }
        
        return fristTab;
    }

    private void activeFirstTab(Bundle paramBundle)
    {
        String fristTab = getFirstTabName(paramBundle);

        activeTab(fristTab);
    }

    protected void activeTab(String tabName)
    {
        mTabView.activateTabByName(tabName);
    }

    @Override
    public void onTabNotChanged(String tabName, DigiTab tab)
    {

    }

    @Override
    public void onTabChanged(String tabName, DigiTab tab)
    {
        // The isAdded check skips the hide when the current fragment is no longer attached.
        if (mCurFragment != null && mCurFragment.isAdded())
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(mCurFragment);
            transaction.commitAllowingStateLoss();
        }

        // Cleared before the lookup so that a tab with no fragment leaves nothing current.
        mCurFragment = null;
        
        Fragment newFragment = mTabFragmentMap.get(tab);
        if (newFragment != null)
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (newFragment.isAdded())
            {
                transaction.show(newFragment);
            }
            else
            {
                // The tab name is used as the tag, which is the tag that simpleAddTab searches for
                // on recreation.
                transaction.add(getContentViewId(), newFragment, tabName);
            }
            transaction.commitAllowingStateLoss();
            mCurFragment = newFragment;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Restored by getFirstTabName, which reads this saved state before the arguments.
        if (mTabView.getCurTabName() != null)
        {
            outState.putString(IntentParam.ACTIVE_TAB.name(), mTabView.getCurTabName());
        }
        super.onSaveInstanceState(outState);
    }
}
