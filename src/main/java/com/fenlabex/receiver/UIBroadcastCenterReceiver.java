/*
 * Base receiver whose action list is the single id from getActionName, or null when a subclass
 * leaves that null.
 */
package com.fenlabex.receiver;

import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

public abstract class UIBroadcastCenterReceiver implements BroadcastCenter.Receiver {

	public boolean isFirstCallOnReceiver() {
		return true;
	}
	
	public BroadcastId[] getActionNames() {
		BroadcastId name = getActionName();
		return name != null ? new BroadcastId[]{name} : null;
	}
	public BroadcastId getActionName() {
		return null;
	}
}
