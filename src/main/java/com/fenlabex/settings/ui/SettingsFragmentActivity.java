/*
 * Hosts settings screens as fragments swapped into the activity's root view. On a fresh start
 * onCreate installs an initial empty Fragment. Later screens go in through
 * replaceSettingsFragment, which puts each one on the back stack. The home button closes the
 * activity only when at most one fragment remains, and otherwise defers to the base class.
 */
package com.fenlabex.settings.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.fenlabex.view.activity.DigiBaseActivity;

import java.util.List;

public class SettingsFragmentActivity extends DigiBaseActivity
{
    @Override
    protected int getContentViewLayout()
    {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Runs only on a fresh start; after a restore the fragment manager brings back its own
		// fragments, so adding one here would stack a duplicate.
		if (savedInstanceState == null) {
			initFirstSettingsFragment();
		}
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                // With at most one fragment attached, there is no inner screen to pop, so home
                // behaves as back.
                if(fragments.size() <= 1)
                {
                    onBackPressed();
                    result = true;
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            default:{
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return  result;
    }
	
	void initFirstSettingsFragment()
	{
		Fragment fragment = new Fragment();
		replaceSettingsFragment(fragment);
	}
	
	public void replaceSettingsFragment(Fragment fragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(getRootView().getId(), fragment);
		fragmentTransaction.addToBackStack(null);
		// commitAllowingStateLoss lets the replace go through even after the activity's state is
		// saved; the transaction may then be lost on restore rather than throwing.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
}
