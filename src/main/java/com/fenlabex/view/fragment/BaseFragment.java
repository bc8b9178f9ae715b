package com.fenlabex.view.fragment;

import com.fenlabex.view.activity.FragmentStackActivity;

/**
 * A screen that FragmentStackActivity stacks in its container. The activity passes creation, back,
 * menu and swipe events to the topmost one through the hooks below.
 */
public abstract class BaseFragment extends DigiBaseFragment {

	/**
	 * Called before the fragment is added; false keeps it off the stack.
	 */
	public boolean onFragmentCreate() {
		return true;
	}

	/**
	 * Called when the fragment leaves the stack.
	 */
	public void onFragmentDestroy() {
	}

	/**
	 * Called on the top fragment before another one is presented above it.
	 */
	public void willBeHidden() {
	}

	/**
	 * Sets up the activity's action bar for this fragment when it comes on top.
	 */
	public void applySelfActionBar() {
	}

	/**
	 * True asks the activity to close this fragment; false means the fragment handled back.
	 */
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * True consumes the menu key.
	 */
	public boolean onMenuPressed() {
		return false;
	}

	public boolean enableSwipeGesture() {
		return true;
	}

	/**
	 * Swiping right closes the fragment, sliding it out to the right.
	 */
	public void onSwipeRight() {
		((FragmentStackActivity) parentActivity).finishFragment(true);
	}

	public void onSwipeLeft() {
	}

	public void finishFragment() {
		((FragmentStackActivity) parentActivity).finishFragment(false);
	}
}
