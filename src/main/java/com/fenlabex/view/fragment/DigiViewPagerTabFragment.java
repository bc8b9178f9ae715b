/*
 * Hosts tab pages in a ViewPager so a DigiTabView bar and swiping stay in step. simpleAddTab
 * appends each fragment to mFragmentList and maps its tab to that list index, and the adapter
 * serves pages from the list through the child fragment manager. Selection syncs both ways:
 * onTabChanged moves the pager to the tab's index, and the page listener activates the tab whose
 * index matches the new page. Each side skips the call when it is already in that state.
 * onDestroyView drops the tab view, the pager and both collections, which are rebuilt by the next
 * onCreateView.
 */
package com.fenlabex.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.ui.DigiTab;
import com.fenlabex.ui.DigiTabView;
import com.fenlabex.utils.LogUtility;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public abstract class DigiViewPagerTabFragment extends BaseFragment implements DigiTabView.OnTabChangedListener
{
    public static enum IntentParam
    {
        ACTIVE_TAB
    }

    private DigiTabView mTabView;
    private ViewPager mViewPager;
    
    private TabFragmentMap mTabFragmentMap = new TabFragmentMap();
    private FragmentList mFragmentList = new FragmentList();
    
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
        
        int contentViewId = getContentViewId();
        mViewPager = (ViewPager) retView.findViewById(contentViewId);
        // Two pages are kept alive on each side of the current one; with three tabs, all of them
        // stay created.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int pos)
            {
                // Scans the tab-to-index map for the selected page; indices are unique, so at most
                // one tab matches.
                Set<Map.Entry<DigiTab, Integer>> set = mTabFragmentMap.entrySet();
                for (Map.Entry<DigiTab, Integer> entry : set)
                {
                    int position = entry.getValue();
                    if (position == pos) 
                    {
                        DigiTab tab = entry.getKey();
                        DigiTab curTab = mTabView.getCurTab();
                        // The activation is skipped when the tab is already current, so a change
                        // that began at the tab bar does not trigger a second one.
                        if (curTab != tab)
                        {
                            mTabView.activateTab(tab);
                        }
                    }
                }
            }
        });

        init(retView, savedInstanceState);
        initFragments();
        
        // The adapter is set only after initFragments has filled mFragmentList, because getCount
        // and getItem read it directly.
        mViewPager.setAdapter(new MyFragemntPagerAdapter());
        
        activeFirstTab(savedInstanceState);

        return retView;
    }
    
    @Override
    public void onDestroyView()
    {
        mTabView = null;
        // Both collections are cleared so the next onCreateView re-adds tabs starting again from
        // index 0.
        mTabFragmentMap.clear();
        mFragmentList.clear();
        mViewPager = null;
        
        super.onDestroyView();
    }

    /**
     * Maps each tab to its page position in mFragmentList.
     */
    private class TabFragmentMap extends HashMap<DigiTab, Integer>
    {
        public static final long serialVersionUID = 0;
    }
    
    private class FragmentList extends LinkedList<Fragment>
    {
        public static final long serialVersionUID = 0;
    }
    
    private class MyFragemntPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener
    {
        MyFragemntPagerAdapter()
        {
            super(getChildFragmentManager());
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            Log.d("onTabReselected", tab.getTag().toString());
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
        }

        @Override
        public Fragment getItem(int pos)
        {
            // Hands back the stored instance; FragmentPagerAdapter asks for it only when its tag
            // is not already in the child manager.
            return mFragmentList.get(pos);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }
        
        @Override
        public void setPrimaryItem(View container, int position, Object object)
        {
            // A position outside the list is logged and not passed to the base class.
            if ((position < 0) || (position >= mFragmentList.size()))
            {
                Log.e("FRAMEMENT", "POSITION IS OUT OF BOUND");
            }
            else
            {
                super.setPrimaryItem(container, position, object);
            }
        }
        
        @Override
        public int getItemPosition(Object object)
        {
            // Fragments still in the list keep their page; anything else returns POSITION_NONE, so
            // the pager drops it after a data change.
            if ((object instanceof Fragment) && mFragmentList.contains(object))
            {
                return PagerAdapter.POSITION_UNCHANGED;
            }
            else
            {
                return PagerAdapter.POSITION_NONE;
            }
        }
    }

    protected void init(View view, Bundle savedInstanceState)
    {

    }

    public String getDefaultTabName()
    {
        return null;
    }

    protected String getCurTabName()
    {
        return mTabView == null ? null : mTabView.getCurTabName();
    }

    /**
     * Looks in the child manager under the tag FragmentPagerAdapter gives the next index; the
     * third tab, for example, checks "android:switcher:<pager id>:2". A fragment found there is
     * removed from the manager but kept as this tab's page. Otherwise a new instance is built, and
     * a failure is logged and leaves null in the list.
     */
    protected Fragment simpleAddTab(int iconId, String tabName, Class<? extends Fragment> fragmentClass)
    {
        Fragment newFragment = null;
        FragmentManager fm = getChildFragmentManager();

        DigiTab tab = mTabView.addTab(iconId, tabName);
        if (tab != null)
        {
            newFragment = fm.findFragmentByTag(makeFragmentName(mViewPager.getId(), mFragmentList.size()));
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
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(newFragment);
                trans.commitAllowingStateLoss();
            }
            // The index is read before the add, so it equals the fragment's list position: the
            // first tab gets 0 and the second gets 1.
            mTabFragmentMap.put(tab, mFragmentList.size());
            mFragmentList.add(newFragment);
        }
        
        return newFragment;
    }
    
    // Tag format that FragmentPagerAdapter gives its fragments
    private static String makeFragmentName(int viewId, int index) 
    {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Same order as the tab base: saved ACTIVE_TAB, otherwise the ACTIVE_TAB argument, then the
     * view's first tab name, then getDefaultTabName; an unknown name is logged and ignored.
     */
    protected String getFirstTabName(Bundle savedInstanceState)
    {
        String firstTab = mTabView.getFristTabName();
        if (firstTab == null)
        {
            firstTab = getDefaultTabName();
        }

        if (savedInstanceState == null)
        {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null)
        {
            String tabName = savedInstanceState.getString(IntentParam.ACTIVE_TAB.name());
            if (mTabView.getTabByName(tabName) != null)
            {
                firstTab = tabName;
            }
            else
            {
                LogUtility.error("find tab failed");
            }
        }
        
        return firstTab;
    }

    private void activeFirstTab(Bundle savedInstanceState)
    {
        String firstTabName = getFirstTabName(savedInstanceState);

        activeTab(firstTabName);
    }

    protected void activeTab(String tabName)
    {
        mTabView.activateTabByName(tabName);
    }
    
    public DigiTabView getTabView()
    {
        return mTabView;
    }

    @Override
    public void onTabNotChanged(String tabName, DigiTab tab)
    {
    
    }

    @Override
    public void onTabChanged(String tabName, DigiTab tab)
    {
        Integer index = mTabFragmentMap.get(tab);

        // The pager's current item is compared first so that a change that started with a swipe
        // does not set the page again.
        if (mViewPager.getCurrentItem() != index)
        {
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // getCurTabName returns null once onDestroyView has cleared the tab view, and in that case
        // nothing is saved.
        String curTabName = getCurTabName();
        if (curTabName != null)
        {
            outState.putString(IntentParam.ACTIVE_TAB.name(), curTabName);
        }
        
        super.onSaveInstanceState(outState);
    }
}
