/*
 * Runs outgoing calls through PjsuaPhone, keeping at most one phone at a time and acting as its
 * listener. init builds and dials a new phone, and when the current phone ends, the native library
 * is shut down and PhoneManager is told.
 */
package com.fenlabex.callout;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.utils.NewCpuFeatures;
import com.global.context.helper.GlobalContextHelper;

public class PjsuaPhoneManager extends IPhoneManager implements IPhone.MyListener {

	private static final String TAG = "MonkeyPhone";

	private IPhone mPhone;

	public PjsuaPhoneManager() {
		super();
	}

	@Override
	public IPhone getInfo() {
		return mPhone;
	}

	@Override
	protected boolean init(String name, String number, String token) {
		boolean ret = false;
		// Returns false without dialing on non-ARM devices, when the telephony call state is not
		// idle, or when a WebRTC target exists, in which case that activity is opened instead.
		if (!NewCpuFeatures.isArm()) {
			return false;
		}
		
		TelephonyManager tm = (TelephonyManager) GlobalContextHelper
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			if (WebRTCManager.getSingleton().getTarget() != null) {
				WebRTCManager.getSingleton().startActivity();
			} else {
				// Ends any previous phone first; its onDisconnect clears mPhone and shuts the
				// library down, so the check below initializes it again.
				disconnect();
				mPhone = null;
				mPhone = new PjsuaPhone(name, number, this);
				
				//Init lib
				if (!PjsuaPhone.isInitialized()) {
					PjsuaPhone.init();
				}
				mPhone.connect();
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public boolean isConnect() {
		return mPhone != null ? mPhone.isConnect() : false;
	}

	@Override
	public void disconnect() {
		if (mPhone != null) {
			mPhone.disconnect();
		}
	}

	@Override
	public void onSuccess(IPhone phone) {
	}

	@Override
	public void onDisconnect(IPhone phone, IPhone.Error error, int errorCode) {
		// Ignores callbacks from phones already replaced by a newer init.
		if (mPhone == phone) {
			PjsuaPhone.shutDown();
			
			PhoneManager.getSingleton().disconnect(this);
			mPhone = null;
		}
	}

}
