/*
 * Hosts a stack of settings fragments in the activity's root view. On a fresh start it shows one
 * SettingsDemoFragment, and replaceSettingsFragment swaps in later fragments, putting each one
 * after the first on the back stack so Back steps through them.
 */
package com.fenlabex.settings.demo.v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.fenlabex.view.activity.DigiBaseActivity;

public class SettingsDemo extends DigiBaseActivity {

	@Override
	protected int getContentViewLayout() {
		return -1;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skipped on recreation because the fragment manager restores the fragments it already
		// held. Adding one here again would stack a second copy.
		if (savedInstanceState == null) {
			initFirstSettingsFragment();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandle;
		switch (item.getItemId()) {
		case android.R.id.home:
			// With at most one fragment held, the home button behaves like Back. With more,
			// handling is left to the base activity.
			if (getSupportFragmentManager().getFragments().size() <= 1) {
				onBackPressed();
				isHandle = true;
			} else {
				isHandle = super.onOptionsItemSelected(item);
			}
			break;
		default:
			isHandle = super.onOptionsItemSelected(item);
			break;
		}

		return isHandle;
	}

	private void initFirstSettingsFragment() {
		Fragment fragment = new SettingsDemoFragment();

		replaceSettingsFragment(fragment);
	}

	public void replaceSettingsFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.replace(getRootView().getId(), fragment);

		// When a fragment is already shown, back then pops to the previous fragment.
		if (fragmentManager.findFragmentById(getRootView().getId()) != null) {
			fragmentTransaction.addToBackStack(null);
		}

		// The lookup above runs before this commit. For the first fragment the container is still
		// empty, so no back-stack entry is made and Back from it leaves the activity.
		fragmentTransaction.commit();
	}
}
