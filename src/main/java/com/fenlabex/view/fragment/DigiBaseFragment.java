/*
 * Base fragment that wraps each subclass's layout in a shared root view and tracks broadcast
 * receivers in two lists with different lifetimes. It also reports visibility changes to
 * UIVisibilityManager and logs lifecycle steps through LogUtility when logging is enabled.
 * Update-view receivers stay registered until the view or the fragment is destroyed; foreground
 * receivers are dropped at every pause. Subclasses supply their layout through
 * getContentViewLayout and register receivers with the add methods, which also take care of
 * unregistering them.
 */
package com.fenlabex.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.DigiRootView;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.R;

import java.util.LinkedList;

public abstract class DigiBaseFragment extends Fragment {

	protected abstract int getContentViewLayout();

	// Dynamic layout parameters
	private View mContentView;
	
	// Receivers
	private ReceiverList mUpdateViewReceivers = new ReceiverList();
	private ReceiverList mForegroundReceivers = new ReceiverList();
	public ActionBarActivity parentActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onCreate(savedInstanceState);

		// The host activity must be an ActionBarActivity, or this cast throws ClassCastException.
		parentActivity = (ActionBarActivity) getActivity();
		
		// Initialize local parameters.
		SysConfigManager.initLocalParam(getActivity().getBaseContext());
		
	}

	/**
	 * Back was pressed while this fragment shows: true leaves it to the host, false means the
	 * fragment handled it.
	 */
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestroy() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}

		// In the normal order this runs after onDestroyView, whose call has already cleared the
		// list, so this second call unregisters nothing.
		removeUpdateViewReceivers();
		
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}

		// Inflated with no parent; the fragment's container attaches the view once it is returned.
		View retView = inflater.inflate(R.layout.mm_activity, null);

		DigiRootView mRootView = (DigiRootView) retView.findViewById(R.id.mm_root_view);

		int contentLayout = getContentViewLayout();
		// -1 means the subclass has no content layout and the root view stays empty; otherwise the
		// content fills the root in both directions.
		if (contentLayout != -1){
			mContentView = inflater.inflate(contentLayout, null);			
			mRootView.addView(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		return retView;
	}

	@Override
	public void onDestroyView() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		// Receivers tied to the view are removed here, before the views they update are destroyed.
		removeUpdateViewReceivers();
		super.onDestroyView();
	}

	// BroadcastCenterReceiver -----------------------------------
	public void addUpdateViewReceiver(UIBroadcastCenterReceiver receiver) {
		BroadcastId[] actionNames = receiver.getActionNames();
		for (int i = 0; i < actionNames.length; i++) {
			BroadcastCenter.getInstance().addObserver(receiver, actionNames[i]);
		}
		// When the receiver asks for it, onReceive runs at once with a null action and null
		// arguments, so such receivers must handle nulls; the receiver then joins the list used
		// for removal.
		if (receiver.isFirstCallOnReceiver()) {
			receiver.onReceive(null, (Object[]) null);
		}

		mUpdateViewReceivers.add(receiver);
	}

	public void removeUpdateViewReceivers() {
		for (int i = 0; i < mUpdateViewReceivers.size(); i++) {
			UIBroadcastCenterReceiver receiver = mUpdateViewReceivers.get(i);
			// Unregistering calls getActionNames again, so a receiver must return the same ids it
			// returned at registration or some observers stay registered.
			BroadcastId[] actionNames = receiver.getActionNames();
			for (int j = 0; j < actionNames.length; j++) {
				BroadcastCenter.getInstance().removeObserver(receiver, actionNames[j]);
			}
		}
		mUpdateViewReceivers.clear();
	}

	/**
	 * Registers the same way as addUpdateViewReceiver, but these receivers are removed at every
	 * onPause and nothing here adds them back on resume.
	 */
	public void addForegroundReceiver(UIBroadcastCenterReceiver receiver) {
		BroadcastId[] actionNames = receiver.getActionNames();
		for (int i = 0; i < actionNames.length; i++) {
			BroadcastCenter.getInstance().addObserver(receiver, actionNames[i]);
		}
		if (receiver.isFirstCallOnReceiver()) {
			receiver.onReceive(null, (Object[]) null);
		}

		mForegroundReceivers.add(receiver);
	}

	public void removeForegroundReceivers() {
		for (int i = 0; i < mForegroundReceivers.size(); i++) {
			UIBroadcastCenterReceiver receiver = mForegroundReceivers.get(i);
			BroadcastId[] actionNames = receiver.getActionNames();
			for (int j = 0; j < actionNames.length; j++) {
				BroadcastCenter.getInstance().removeObserver(receiver, actionNames[j]);
			}
		}
		mForegroundReceivers.clear();
	}

	@Override
	public void onPause() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		// Foreground receivers are dropped before the pause completes; then the fragment is
		// reported hidden and the pause time is stored in ApplicationLoader.
		removeForegroundReceivers();
		super.onPause();
		UIVisibilityManager.setVisibilityChanged(this, false);
		ApplicationLoader.lastPauseTime = System.currentTimeMillis();
	}

	@Override
	public void onStart() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onResume();
		// A hidden fragment is not reported visible even when resumed; onHiddenChanged reports it
		// once it is shown.
		if (!isHidden()) {
			UIVisibilityManager.setVisibilityChanged(this, true);			
		}
		ApplicationLoader.resetLastPauseTime();
	}

	@Override
	public void onStop() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onStop();
	}	
	
	@Override
	public void startActivity(Intent intent) {
		// Only intents with an explicit component are logged with the target class name, but every
		// intent is started.
		if (intent != null && intent.getComponent() != null) {
			if (LogUtility.isEnable()) {
				LogUtility.trace(DigiBaseFragment.this.toString() + " " + intent.getComponent().getShortClassName());
			}
		}
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (intent != null && intent.getComponent() != null) {
			if (LogUtility.isEnable()) {
				LogUtility.trace(DigiBaseFragment.this.toString() + " " + intent.getComponent().getShortClassName());
			}
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onAttach(Activity activity) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onDetach();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString() + " " + isVisibleToUser);
		}		
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString() + " " + hidden);
		}	
		super.onHiddenChanged(hidden);	
		// Reported visible only when both shown and resumed, matching what onResume and onPause
		// report.
		if (isVisible() && isResumed()) {
			UIVisibilityManager.setVisibilityChanged(this, true);
		} else {
			UIVisibilityManager.setVisibilityChanged(this, false);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (LogUtility.isEnable()) {
			LogUtility.trace(toString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	

	// Helper functions //
	private static class ReceiverList extends LinkedList<UIBroadcastCenterReceiver> {
		/**
		 * LinkedList is Serializable, so the subclass declares its own serialVersionUID.
		 */
		public static final long serialVersionUID = 0L;
	}

	//LogUtility Helper
	
	@Override
	public String toString() {
		// The class name plus the hex hash code lets log lines tell apart instances of the same
		// fragment.
		return getClass().getSimpleName() + " @ " + Integer.toHexString(hashCode());
	}
}
