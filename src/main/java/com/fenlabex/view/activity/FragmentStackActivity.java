/*
 * Hosts a stack of BaseFragment screens in R.id.container: presentFragment adds a fragment on top
 * without removing the ones below, finishFragment removes the top one, and the top is taken as the
 * last entry of the manager's added-fragment list. Back, menu and swipe events are handed to that
 * top fragment, which decides whether to handle them or be popped. When fewer than two fragments
 * remain, popping finishes the activity itself. Screen orientation and transition animations
 * follow user preferences, and the action bar's show/hide animation is switched off by reflection
 * before it is shown.
 */
package com.fenlabex.view.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;

import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.ui.SwipeGestureDetector;
import com.fenlabex.utils.KeyboardUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.BaseFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class FragmentStackActivity extends BaseActivity implements
		SwipeGestureDetector.OnSwipeGestureListener {

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so a changed setting takes effect on return: sensor rotation
		// when landscape is allowed, otherwise the natural orientation only.
		if (SettingsSharePreferences.getSingleInstance()
				.isLandscapeSupported()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	public final void presentFragment(BaseFragment fragment, String tag, boolean bySwipe) {
        if (getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(getCurrentFocus());
        }
        // A fragment can refuse to be shown by returning false; nothing is added then.
        if (!fragment.onFragmentCreate()) {
            return;
        }

		List<Fragment> fragmentList = Utils.getAddedFragmentList(getSupportFragmentManager());
		BaseFragment current = null;
		if (null != fragmentList && !fragmentList.isEmpty()) {
			// Scans from the end because the last added BaseFragment is the one on top; plain
			// Fragment entries are skipped.
			for (int n = fragmentList.size() - 1; n >= 0; --n) {
				Fragment f = fragmentList.get(n);
				if (f instanceof BaseFragment) {
					current = (BaseFragment) f;
					break;
				}
			}
		}
		if (null != current) {
			current.willBeHidden();
		}
		final FragmentManager sfm = getSupportFragmentManager();
		final FragmentTransaction fTrans = sfm.beginTransaction();
		final SharedPreferences spPref = DigiApplication.getSingleton()
                .getSharedPreferences("mainconfig", MODE_PRIVATE);
		// Animations default to on when the "view_animations" preference is absent; only the
		// entering fragment animates, the one below uses no_anim and stays in place underneath.
		final boolean animations = spPref.getBoolean("view_animations", true);
		if (animations) {
			if(bySwipe){
				fTrans.setCustomAnimations(R.anim.slide_left, R.anim.no_anim);//滑动右新建效果
			}else{
				fTrans.setCustomAnimations(R.anim.scale_in, R.anim.no_anim);//scale in 新建效果
			}
		}
		try {
			fTrans.add(R.id.container, fragment, tag);
			// commitAllowingStateLoss lets the add go through even after the activity state was
			// saved, at the cost that it may not be restored; any exception from add or commit is
			// swallowed and the stack stays unchanged.
			fTrans.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	public final void removeFromStack(final BaseFragment fragment) {
        fragment.onFragmentDestroy();
	}

	public void finishFragment(final boolean bySwipe) {
        if (getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(getCurrentFocus());
        }

		final List<Fragment> fragmentList = Utils
				.getAddedFragmentList(getSupportFragmentManager());
		// With fewer than two fragments there is nothing to reveal below, so the whole activity is
		// finished, sliding right when closed by swipe.
		if (null != fragmentList && fragmentList.size() < 2) {
			finish();
			if (bySwipe) {
				overridePendingTransition(R.anim.no_anim_show, R.anim.slide_right_away);
			}
		} else {
			BaseFragment fragment = (BaseFragment) fragmentList.get(fragmentList
					.size() - 1);
            // Requires the top two entries to be BaseFragments: the top one's destroy hook runs
            // before the removal, then the one below reapplies its own action bar because it
            // becomes the top.
            fragment.onFragmentDestroy();
            BaseFragment prev = (BaseFragment) fragmentList.get(fragmentList.size() - 2);
            final FragmentManager sfm = getSupportFragmentManager();
			final FragmentTransaction fTrans = sfm.beginTransaction();
			final SharedPreferences spPref = DigiApplication.getSingleton().getSharedPreferences("mainconfig", MODE_PRIVATE);
			final boolean animations = spPref.getBoolean("view_animations", true);
			if (animations) {
				if(bySwipe){
					fTrans.setCustomAnimations(R.anim.no_anim_show, R.anim.slide_right_away);
				}else{
					//缩小效果
					fTrans.setCustomAnimations(R.anim.no_anim_show, R.anim.scale_out);
				}
			}
			fTrans.remove(fragment);
			fTrans.commitAllowingStateLoss();
			prev.applySelfActionBar();
		}
	}

	public void updateActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (null == actionBar) {
			return;
		}
		List<Fragment> fragmentList = Utils
				.getAddedFragmentList(getSupportFragmentManager());
		BaseFragment currentFragment = null;
		if (null != fragmentList && !fragmentList.isEmpty()) {
			for (int n = fragmentList.size() - 1; n >= 0; --n) {
				Fragment f = fragmentList.get(n);
				if (f instanceof BaseFragment) {
					currentFragment = (BaseFragment) f;
					break;
				}
			}
		}
		if (null != currentFragment) {
			currentFragment.applySelfActionBar();
		}
	}

	@Override
	public final void onBackPressed() {
		List<Fragment> fragmentList = Utils.getAddedFragmentList(getSupportFragmentManager());
		if(fragmentList!=null){
			logFragment(fragmentList);
			if (!fragmentList.isEmpty()) {
				BaseFragment lastFragment;
				Fragment fragment = fragmentList.get(fragmentList.size() - 1);
				if (fragment instanceof BaseFragment) {
					lastFragment = (BaseFragment) fragment;
				} else {
					lastFragment = null;
				}
				if (lastFragment != null) {
					// The fragment returns true to ask to be popped; on false nothing else
					// happens, and the activity stays open.
					if(lastFragment.onBackPressed()){
						// A lone fragment is closed through removeLastFragment, which finishes the
						// activity; otherwise only the top fragment is removed.
						if(fragmentList.size()==1)
							this.removeLastFragment(fragmentList);
						else
							this.finishFragment(false);
					}
				}
			}
		}
	}

	private void logFragment(List<Fragment> list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Fragment fragment = list.get(i);
				List<Fragment> childList = Utils.getAddedFragmentList(fragment.getChildFragmentManager());
				logFragment(childList);
			}
		}
	}

	public void removeLastFragment(List<Fragment> fragmentList) {
		// onBackPressed calls this only when the list holds one fragment, so index 0 is the top.
		BaseFragment lastFragment = (BaseFragment) fragmentList.get(0);
		if (lastFragment != null) {
            lastFragment.onFragmentDestroy();
        }
		finish();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key goes to the top fragment first and is consumed only when that fragment
		// returns true.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			List<Fragment> fragmentList = Utils
					.getAddedFragmentList(getSupportFragmentManager());
			if (null != fragmentList && !fragmentList.isEmpty()) {
				Fragment fragment = fragmentList.get(fragmentList.size() - 1);
				if (fragment instanceof BaseFragment) {
					if (((BaseFragment) fragment).onMenuPressed()) {
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onSwipeRight() {
		List<Fragment> fragmentList = Utils
				.getAddedFragmentList(getSupportFragmentManager());
		if (null != fragmentList && !fragmentList.isEmpty()) {
			// Requires the top entry to be a BaseFragment; the swipe is handed to it, and an empty
			// stack ignores the swipe.
			BaseFragment lastFragment = (BaseFragment) fragmentList
					.get(fragmentList.size() - 1);
			if (lastFragment != null) {
				lastFragment.onSwipeRight();
			}
		}
	}

	@Override
	public final void onSwipeLeft() {
		List<Fragment> fragmentList = Utils
				.getAddedFragmentList(getSupportFragmentManager());
		if (null != fragmentList && !fragmentList.isEmpty()) {
			BaseFragment lastFragment = (BaseFragment) fragmentList
					.get(fragmentList.size() - 1);
			if (lastFragment != null) {
				lastFragment.onSwipeLeft();
			}
		}
	}

	@Override
	public boolean enableSwipeGesture() {
		// Swipe gestures are on only when the top fragment is a BaseFragment that enables them; an
		// empty stack disables them.
		List<Fragment> fragmentList = Utils
				.getAddedFragmentList(getSupportFragmentManager());
		if (null != fragmentList && !fragmentList.isEmpty()) {
			BaseFragment lastFragment;
			Fragment fragment = fragmentList.get(fragmentList.size() - 1);
			if (fragment instanceof BaseFragment) {
				lastFragment = (BaseFragment) fragment;
			} else {
				lastFragment = null;
			}
			if (lastFragment != null) {
				return lastFragment.enableSwipeGesture();
			}
		}
		return false;
	}

	protected void prepareForHideShowActionBar() {
		// If the support action bar's class directly extends ActionBar, the method is called on
		// it; otherwise its superclass is expected to hold the wrapped bar in a field named
		// mActionBar, and the method is called on that object. Any reflection failure is only
		// printed, and the bar then keeps its default animation.
		try {
			Class actionbar = getSupportActionBar().getClass();
			Class suClass =actionbar.getSuperclass();
			if (suClass == ActionBar.class) {
				Method method = actionbar.getDeclaredMethod(
						"setShowHideAnimationEnabled",
						new Class[] { boolean.class });
				method.invoke(getSupportActionBar(), false);
			} else {
				Field field = suClass
						.getDeclaredField("mActionBar");
				field.setAccessible(true);
				Method method = field.get(getSupportActionBar())
						.getClass()
						.getDeclaredMethod("setShowHideAnimationEnabled",
								new Class[] { boolean.class });
				method.invoke(field.get(getSupportActionBar()), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public void showActionBar() {
		// Turning the show animation off first makes the bar appear immediately.
		prepareForHideShowActionBar();
		getSupportActionBar().show();
	}
}
