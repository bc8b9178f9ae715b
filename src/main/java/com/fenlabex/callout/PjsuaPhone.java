/*
 * Drives an outgoing call through the native PJSUA library wrapped by PjsuaManager. The static
 * init and shutDown manage library state shared by every instance. connect dials with a
 * CallListener whose state callbacks are moved onto the main looper and turned into success or
 * disconnect. disconnect is one-shot: it is guarded by mDisconnected, hangs up and notifies the
 * listener once. onMyDisconnect stores the error details before calling disconnect, so the
 * listener receives them.
 */
package com.fenlabex.callout;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DeviceIDUtils;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import org.pjsip.jni.PjsuaManager;

public class PjsuaPhone extends IPhone {

	/**
	 * Sets the library-wide flag shared by every instance; PjsuaPhoneManager calls this only when
	 * isInitialized() is false, and shutDown clears the flag so the next call initializes again.
	 */
	public static void init() {
		LogUtility.debug("MonkeyPhone", "pjsua init");
		
		DeviceIDUtils.DeviceId deviceInfo = DeviceIDUtils.getIdInfo(GlobalContextHelper.getContext());
		// Passes the login token and secret, the device UUID and the app type converted to a
		// String.
		PjsuaManager.initPjsua(LoginInfo.getSingleton().getToken(),
				LoginInfo.getSingleton().getTokenSecret(),
				deviceInfo.getUuid(),
				"" + NetworkEngine.getSingleton().getAppType());
		sInited = true;
	}
	
	public static void shutDown() {
		LogUtility.debug("MonkeyPhone", "shutDown");
		PjsuaManager.release();
		sInited = false;
	}
	
	public static boolean isInitialized() {
		return sInited;
	}
	
	/**
	 * Maps three library call states to handlers, and other states are only logged. Each handler
	 * re-posts itself through mHandler until it runs on the main looper, so phone state is only
	 * changed on that thread.
	 */
	private class CallListener implements PjsuaManager.CallStateListener {

		@Override
		public void onCallStateUpdate(PjsuaManager.CallState state) {
			LogUtility.debug("MonkeyPhone", "state_update: " + state);
			switch (state) {
			case STATE_CONNECTING:
				onConnecting();
				break;
			case STATE_CONFIRMED:
				onConnected();
				break;
			case STATE_DISCONNECTED:
				onDisconnected();
				break;
			}
		}

		public void onConnecting() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnecting();
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone", "connecting");
				// A disconnect requested before setup finished is honored here by hanging up the
				// call the library is still building.
				if (mDisconnected) {
					PjsuaManager.hangup();
				}
			}
		}

		public void onConnected() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnected();
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone", "connected");
				if (mDisconnected) {
					PjsuaManager.hangup();
				} else {
					// Applies the mute choice made with setMute before the call was confirmed,
					// then reports success.
					PjsuaManager.mute(mIsMute);
					PjsuaPhone.this.onSuccess();
				}
			}
		}

		public void onDisconnected() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onDisconnected();
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone",
						"Failed to create new connection: disconnect1");

				// mCallTime stays 0 until onSuccess, so a call that never reached CONFIRMED ends
				// with a null error, while one that was answered ends with ConnectFailed2.
				if (mCallTime == 0) {
					onMyDisconnect(null);
				} else {
					onMyDisconnect(Error.ConnectFailed2);
				}
			}
		}
	}
	
	public interface InitListener {
		void onInitialized();
		void onError(PjsuaManager.CallState state);
	}
	
	private String mName;

	private String mPhoneNumber;

	private boolean mIsMute;

	private MyListener mListener;

	private boolean mDisconnected;

	private int mStateCheckTime = 5000;

	private SimpleTimer mStateTimer;

	private Error mError;

	private int mErrorCode;

	private String mErrorMsg;

	private FastJSONObject mErrorObj;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * the phone; the callbacks check again for the main looper after posting.
	 */
	private Handler mHandler = new Handler();

	private NetworkEngine.GetCallOutTokenListener mTokenListener;

	private long mCallTime;

	private long mStartTime;

	private static boolean sInited = false;

	PjsuaPhone(String name, String number, MyListener listener) {
		mName = name;
		mPhoneNumber = number;
		mListener = listener;
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public long getCallTime() {
		return mCallTime;
	}

	@Override
	public boolean isMute() {
		// Reads the mute state from the library, not from mIsMute.
		return PjsuaManager.isMute();
	}

	@Override
	public void setMute(boolean mute) {
		mIsMute = mute;
		PjsuaManager.mute(mute);
	}

	@Override
	public boolean isConnect() {
		// True whenever a number was supplied, independent of call state.
		return mPhoneNumber != null;
	}

	@Override
	public void sendDigit(String digit) {
		PjsuaManager.sendDtmf(digit);
	}

	@Override
	public void connect() {
		// The number is dialed without a leading '+'
		String number = mPhoneNumber;
		// Example: "+123" is dialed as "123"; mPhoneNumber must not be null here.
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		// Each call gets a new CallListener, whose callbacks drive success and disconnect.
		PjsuaManager.call(number, new CallListener());
		
		if (mStateTimer != null) {
			mStateTimer.stop();
			mStateTimer = null;
		}
	}

	@Override
	public void disconnect() {
		if (!mDisconnected) {
			// Set first, so callbacks arriving later and any re-entry from the listener see the
			// phone as finished and do not notify again.
			mDisconnected = true;
			
			if (mStateTimer != null) {
				mStateTimer.stop();
				mStateTimer = null;
			}
			
			PjsuaManager.hangup();
			

			if (mListener != null) {
				// The listener gets the error and code stored by onMyDisconnect, or null and 0
				// when disconnect is called directly. It is then dropped, so it is notified at
				// most once.
				mListener.onDisconnect(this, mError, mErrorCode);
				mListener = null;
			}
		}
	}

	public void onSuccess() {
		// The non-zero time marks the call as answered, which onDisconnected uses to choose
		// ConnectFailed2.
		mCallTime = System.currentTimeMillis();

		if (mListener != null) {
			mListener.onSuccess(this);
		}

		BroadcastCenter.getInstance().send(BroadcastId.CallOutUpdate);
	}

	public void onMyDisconnect(Error error) {
		onMyDisconnect(error, 0, null, null);
	}

	public void onMyDisconnect(Error error, int errorCode, String errorMsg,
			FastJSONObject errorObj) {
		// Stored before disconnect, so the listener and the getters see them. On a phone that is
		// already disconnected the fields are still overwritten, but nobody is notified.
		mError = error;
		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
		mErrorObj = errorObj;
		disconnect();
	}

	@Override
	public Error getError() {
		return mError;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getErrorMsg() {
		return mErrorMsg;
	}

	@Override
	public FastJSONObject getErrorObj() {
		return mErrorObj;
	}
}
