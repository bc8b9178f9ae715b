/*
 * Static helpers that read or change the action bar of the activity hosting a fragment, each
 * offered twice: once for platform fragments and once for support-library fragments. Every method
 * walks from the fragment to its activity to the bar and returns a neutral value (0, false, null,
 * or nothing) as soon as any link is null, so callers never need their own null checks. The
 * support variants use the support action bar when the activity is an ActionBarActivity, and
 * otherwise fall back to the platform bar only on Honeycomb or later, logging a debug message on
 * older versions. Apart from a constant log tag, no state is kept between calls, so the methods
 * may be called in any order.
 */
package com.fenlabex.multiplemedia.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;

import com.fenlabex.utils.LogUtility;

/**
 * Suppresses deprecation warnings for the older action bar APIs referenced throughout this class.
 */
@SuppressWarnings("deprecation")
public class FragmentActionBarUtil {

	/**
	 * Log tag for the debug messages written when a support-library fragment runs below Honeycomb
	 * and no action bar can be reached.
	 */
	private static final String TAG = "FragmentActionBarUtil";

	/**
	 * Returns the bar's height as reported by ActionBar.getHeight, or 0 when the fragment, its
	 * activity or the bar is missing, so a result of 0 alone does not tell a caller which of these
	 * cases occurred.
	 */
	public static int getActionBarHeight(Fragment fragment) {
		if (fragment == null) {
			return 0;
		}

		// getActivity returns null while the fragment is detached, so without this guard the next
		// call would throw a NullPointerException.
		Activity activity = fragment.getActivity();
		if (activity == null) {
			return 0;
		}

		// No SDK check is needed in the platform-fragment variants, because android.app.Fragment
		// and Activity.getActionBar both arrived in Honeycomb, so any device running this code
		// already has getActionBar.
		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	return actionBar.getHeight();
        } else {
        	return 0;
        }
	}

	/**
	 * Picks the bar in a fixed order: first the support action bar of an ActionBarActivity, then
	 * the platform bar on Honeycomb or later, and otherwise 0 with a debug log entry.
	 */
	public static int getActionBarHeight(android.support.v4.app.Fragment fragment) {
		if (fragment == null) {
			return 0;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return 0;
		}

		// This type check comes first, so an appcompat activity is always handled through
		// getSupportActionBar; any other FragmentActivity falls through to the platform path.
		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	return actionBar.getHeight();
	        } else {
	        	return 0;
	        }
		} else {
	        // Activity.getActionBar does not exist before Honeycomb, so calling it on an older
	        // device would fail at runtime. For example, on SDK 10 this branch is skipped, the
	        // message is logged and the method returns 0.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	return actionBar.getHeight();
		        } else {
		        	return 0;
		        }
	        } else {
	    		LogUtility.debug(TAG, "getActionBarHeight. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }

			// Reached only through the pre-Honeycomb branch, because every other branch has
			// already returned.
			return 0;
		}

	}

	/**
	 * Shows the bar if one can be reached; a missing fragment, activity or bar makes this a silent
	 * no-op.
	 */
	public static void showActionBar(Fragment fragment) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.show();
        }
	}

	/**
	 * Uses the same bar selection as the support variant of getActionBarHeight; on an older device
	 * the only visible effect is the debug log line.
	 */
	public static void showActionBar(android.support.v4.app.Fragment fragment) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.show();
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.show();
		        }
	        } else {
	    		LogUtility.debug(TAG, "showActionBar. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }

		}

	}

	/**
	 * Hides the bar if one can be reached; otherwise nothing happens, matching showActionBar.
	 */
	public static void hideActionBar(Fragment fragment) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.hide();
        }
	}

	/**
	 * Mirrors the support variant of showActionBar, calling hide on whichever bar is selected.
	 */
	public static void hideActionBar(android.support.v4.app.Fragment fragment) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.hide();
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.hide();
		        }
	        } else {
	    		LogUtility.debug(TAG, "hideActionBar. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}
	}

	/**
	 * A false result covers both a hidden bar and an unreachable one, so false does not prove that
	 * a bar exists.
	 */
	public static boolean isActionBarShowing(Fragment fragment) {
		if (fragment == null) {
			return false;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return false;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	return actionBar.isShowing();
        } else {
        	return false;
        }
	}

	/**
	 * Returns the support bar's isShowing for an ActionBarActivity, the platform bar's on
	 * Honeycomb or later, and false everywhere else.
	 */
	public static boolean isActionBarShowing(android.support.v4.app.Fragment fragment) {
		if (fragment == null) {
			return false;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return false;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	return actionBar.isShowing();
	        } else {
	        	return false;
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	return actionBar.isShowing();
		        } else {
		        	return false;
		        }
	        } else {
	    		LogUtility.debug(TAG, "isActionBarShowing. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
			// Only the pre-Honeycomb path reaches this line, after it has written its log entry.
			return false;
		}

	}

	/**
	 * Returns null when the bar cannot be reached; a reachable bar may itself report a null title,
	 * so null does not identify the cause.
	 */
	public static CharSequence getActionBarTitle(Fragment fragment) {
		if (fragment == null) {
			return null;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return null;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	return actionBar.getTitle();
        } else {
        	return null;
        }
	}

	/**
	 * Same bar selection as the other support variants, with null as the fallback result instead
	 * of 0 or false.
	 */
	public static CharSequence getActionBarTitle(android.support.v4.app.Fragment fragment) {
		if (fragment == null) {
			return null;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return null;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if (actionBar != null) {
				return actionBar.getTitle();
			} else {
				return null;
			}
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	return actionBar.getTitle();
		        } else {
		        	return null;
		        }
	        } else {
	    		LogUtility.debug(TAG, "getActionBarTitle. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
			return null;
		}

	}

	/**
	 * Passes title to the bar as given, including null; when no bar can be reached the title is
	 * dropped without any notice.
	 */
	public static void setActionBarTitle(Fragment fragment, CharSequence title) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(title);
        }

	}

	/**
	 * The title goes to only one bar, the support bar for an ActionBarActivity or else the
	 * platform bar on Honeycomb or later.
	 */
	public static void setActionBarTitle(android.support.v4.app.Fragment fragment, CharSequence title) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.setTitle(title);
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setTitle(title);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarTitle. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}

	/**
	 * Forwards the flag to the bar's setDisplayShowTitleEnabled; an unreachable bar makes the call
	 * a no-op.
	 */
	public static void setActionBarDisplayShowTitleEnabled(Fragment fragment, boolean isDisplayShowTitleEnabled) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowTitleEnabled(isDisplayShowTitleEnabled);
        }

	}

	/**
	 * Forwards the flag to whichever bar the usual selection picks; below Honeycomb, a
	 * non-appcompat activity only produces a log entry.
	 */
	public static void setActionBarDisplayShowTitleEnabled(android.support.v4.app.Fragment fragment, boolean isDisplayShowTitleEnabled) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(isDisplayShowTitleEnabled);
			}
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setDisplayShowTitleEnabled(isDisplayShowTitleEnabled);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarDisplayShowTitleEnabled. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}


	/**
	 * Forwards the flag to the bar's setDisplayShowHomeEnabled, doing nothing if the fragment,
	 * activity or bar is missing.
	 */
	public static void setActionBarDisplayShowHomeEnabled(Fragment fragment, boolean isDisplayShowHomeEnabled) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayShowHomeEnabled(isDisplayShowHomeEnabled);
        }

	}
	/**
	 * Same selection order as the other support variants: support bar, then platform bar on
	 * Honeycomb or later, then a debug log entry.
	 */
	public static void setActionBarDisplayShowHomeEnabled(android.support.v4.app.Fragment fragment, boolean isDisplayShowHomeEnabled) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.setDisplayShowHomeEnabled(isDisplayShowHomeEnabled);
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setDisplayShowHomeEnabled(isDisplayShowHomeEnabled);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarDisplayShowHomeEnabled. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}

	/**
	 * Forwards the flag to the bar's setDisplayHomeAsUpEnabled; nothing happens when no bar can be
	 * reached.
	 */
	public static void setActionBarDisplayHomeAsUpEnabled(Fragment fragment, boolean isDisplayHomeAsUpEnabled) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled);
        }

	}

	/**
	 * The flag reaches at most one bar, chosen in the order support bar first, then platform bar
	 * on Honeycomb or later.
	 */
	public static void setActionBarDisplayHomeAsUpEnabled(android.support.v4.app.Fragment fragment, boolean isDisplayHomeAsUpEnabled) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled);
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarDisplayHomeAsUpEnabled. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}

	/**
	 * Forwards the flag to the bar's setDisplayUseLogoEnabled, following the same null-guard chain
	 * as the other platform variants.
	 */
	public static void setActionBarDisplayUseLogoEnabled(Fragment fragment, boolean isDisplayUseLogoEnabled) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayUseLogoEnabled(isDisplayUseLogoEnabled);
        }

	}

	/**
	 * Applies the flag through the usual support-then-platform selection and logs instead on
	 * pre-Honeycomb non-appcompat activities.
	 */
	public static void setActionBarDisplayUseLogoEnabled(android.support.v4.app.Fragment fragment, boolean isDisplayUseLogoEnabled) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.setDisplayUseLogoEnabled(isDisplayUseLogoEnabled);
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setDisplayUseLogoEnabled(isDisplayUseLogoEnabled);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarDisplayUseLogoEnabled. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}

	/**
	 * Hands the given Drawable to the bar's setBackgroundDrawable unchanged; with no reachable bar
	 * the drawable is not used.
	 */
	public static void setActionBarBackgroundDrawable(Fragment fragment, Drawable d) {
		if (fragment == null) {
			return;
		}

		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
        	actionBar.setBackgroundDrawable(d);
        }

	}

	/**
	 * The same Drawable instance goes to whichever single bar is selected, either the support bar
	 * for an ActionBarActivity or the platform bar on Honeycomb or later.
	 */
	public static void setActionBarBackgroundDrawable(android.support.v4.app.Fragment fragment, Drawable d) {
		if (fragment == null) {
			return;
		}

		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}

		if (activity instanceof ActionBarActivity) {
			ActionBarActivity actionBarActivity = (ActionBarActivity)activity;
			android.support.v7.app.ActionBar actionBar = actionBarActivity.getSupportActionBar();
	        if (actionBar != null) {
	        	actionBar.setBackgroundDrawable(d);
	        }
		} else {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = activity.getActionBar();
		        if (actionBar != null) {
		        	actionBar.setBackgroundDrawable(d);
		        }
	        } else {
	    		LogUtility.debug(TAG, "setActionBarBackgroundDrawable. method is failed when executed. because the current SDK version is " + Build.VERSION.SDK_INT);
	        }
		}

	}

}
