/*
 * Places an outgoing call with the Twilio Client SDK using the token given to the constructor.
 * connect creates a Device, dials with a map of call and login parameters, and then watches the
 * Connection in two ways: through TwilioConnectListener callbacks and through a repeating timer
 * that polls the connection state. Both paths end in onMyDisconnect, which records the error and
 * calls disconnect. disconnect runs once: it stops the timer, hangs up and notifies the listener.
 * onSuccess runs when the call connects and records the answer time, which later decides which
 * error a disconnect reports.
 */
package com.fenlabex.callout;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.FastJSONObject;
import com.android.androidutil.SimpleTimer;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.util.HashMap;
import java.util.Map;

public class TwilioPhone extends IPhone {

	/**
	 * Each handler re-posts itself to mHandler until it runs on the main looper. The disconnect
	 * handlers act only for the listener created by the latest connect, so callbacks from an
	 * earlier connection are ignored.
	 */
	private class TwilioConnectListener implements ConnectionListener {

		@Override
		public void onConnecting(final Connection connection) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnecting(connection);
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone", "connecting");
				if (mDisconnected) {
					disconnect();
				}
			}
		}

		@Override
		public void onConnected(final Connection connection) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnected(connection);
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone", "connected");
				if (mDisconnected) {
					disconnect();
				} else {
					if (mConnection != null) {
						// Applies a mute state chosen through setMute while mConnection was still
						// null.
						mConnection.setMuted(mIsMute);
					}

					onSuccess();
				}
			}
		}

		@Override
		public void onDisconnected(final Connection connection) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onDisconnected(connection);
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone",
						"Failed to create new connection: disconnect1");

				if (this == mConnectListener) {
					// mCallTime is 0 until onSuccess, so an unanswered call ends with a null error
					// and an answered one with ConnectFailed2.
					if (mCallTime == 0) {
						onMyDisconnect(null);
					} else {
						onMyDisconnect(Error.ConnectFailed2);
					}
				}
			}
		}

		@Override
		public void onDisconnected(final Connection connection,
				final int errorCode, final String errorMsg) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onDisconnected(connection, errorCode, errorMsg);
					}
				});
			} else {
				LogUtility.debug("MonkeyPhone",
						"Failed to create new connection: disconnect2: "
								+ errorCode + " " + errorMsg);

				// Example: code 31203 gives UnderMaintenance even after an answered call, while
				// any other code with mCallTime 0 gives null. The code and message are only
				// logged, so mErrorCode stays 0 and mErrorMsg null.
				if (this == mConnectListener) {
					// These error codes are reported as the service being under maintenance
					if (errorCode == 31000 || errorCode == 31203) {
						onMyDisconnect(Error.UnderMaintenance);
					} else if (mCallTime == 0) {
						onMyDisconnect(null);
					} else {
						onMyDisconnect(Error.ConnectFailed2);
					}
				}
			}
		}
	}

	private String mName;

	private String mPhoneNumber;

	private String mToken;

	private boolean mIsMute;

	private MyListener mListener;

	private Device mDevice;

	private Connection mConnection;

	private boolean mDisconnected;

	private int mStateCheckTime = 5000;

	private SimpleTimer mStateTimer;

	private TwilioConnectListener mConnectListener;

	private Error mError;

	private int mErrorCode;

	private String mErrorMsg;

	private FastJSONObject mErrorObj;

	/**
	 * Bound to the looper of the constructing thread, where listener callbacks are re-posted.
	 */
	private Handler mHandler = new Handler();

	private NetworkEngine.GetCallOutTokenListener mTokenListener;

	private long mCallTime;

	private long mStartTime;

	TwilioPhone(String name, String number, String token, MyListener listener) {
		mName = name;
		mPhoneNumber = number;
		mToken = token;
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

	public String getToken() {
		return mToken;
	}

	@Override
	public boolean isMute() {
		// Reports the live connection's state once a connection exists, and the stored choice
		// before that.
		return mConnection != null ? mConnection.isMuted() : mIsMute;
	}

	@Override
	public void setMute(boolean mute) {
		// mIsMute is only updated while there is no connection.
		if (mConnection != null) {
			mConnection.setMuted(mute);
		} else {
			mIsMute = mute;
		}
	}

	@Override
	public boolean isConnect() {
		return mPhoneNumber != null;
	}

	@Override
	public void sendDigit(String digit) {
		// Digits are dropped when there is no connection.
		if (mConnection != null) {
			mConnection.sendDigits(digit);
		}
	}

	@Override
	public void connect() {
		// The device listener accepts presence events but does nothing with any device event.
		mDevice = Twilio.createDevice(mToken, new DeviceListener() {

			@Override
			public void onStartListening(Device device) {
			}

			@Override
			public void onStopListening(Device device) {
			}

			@Override
			public void onStopListening(Device device, int error, String message) {
			}

			@Override
			public boolean receivePresenceEvents(Device device) {
				return true;
			}

			@Override
			public void onPresenceChanged(Device device, PresenceEvent event) {
			}
		});

		// These parameters go with the call request: the number to dial, login token and secret,
		// user id, app version, IMEI, app label, language and app type.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("tocall", mPhoneNumber);
		parameters.put("lsi", LoginInfo.getSingleton().getToken());
		parameters.put("lsk", LoginInfo.getSingleton().getTokenSecret());
		parameters.put("__uid", LoginInfo.getSingleton().getId() + "");
		parameters.put("ver", GlobalContextHelper.getSingleton()
				.getVersionName());
		parameters.put("__imei", GlobalContextHelper.getSingleton().getIMEI());

		// Looks up the app label through its string resource id in the application info.
		String appName = GlobalContextHelper.getContext().getString(
				GlobalContextHelper.getContext().getApplicationInfo().labelRes);
		parameters.put("appname", appName);
		parameters.put("lan", SysConfigManager.getAppLanguage());
		parameters.put("apptype",
				NetworkEngine.getSingleton().getAppType() + "");

		// Stored so the listener callbacks can tell whether they belong to this connect.
		mConnectListener = new TwilioConnectListener();
		mConnection = mDevice.connect(parameters, mConnectListener);

		// A null connection fails at once with ConnectFailed, which runs disconnect and tells the
		// listener.
		if (mConnection == null) {
			LogUtility.debug("MonkeyPhone", "Failed to create new connection");
			onMyDisconnect(Error.ConnectFailed);
		} else {
			if (mStateTimer != null) {
				mStateTimer.stop();
				mStateTimer = null;
			}
			// Periodically check whether the connection dropped without a callback
			mStateTimer = new SimpleTimer() {
				@Override
				public void onTimer() {
					if (mConnection != null
							&& mConnection.getState() == Connection.State.DISCONNECTED) {
						onMyDisconnect(null);
					}
				}
			};
			// mStateCheckTime, 5000, is passed as both arguments. Each tick ends the call with a
			// null error once the connection state is DISCONNECTED.
			mStateTimer.schedule(mStateCheckTime, mStateCheckTime);
		}
	}

	@Override
	public void disconnect() {
		if (!mDisconnected) {
			// Set first, so the timer, later callbacks and re-entry from the listener all find the
			// phone finished.
			mDisconnected = true;

			if (mStateTimer != null) {
				mStateTimer.stop();
				mStateTimer = null;
			}

			if (mDevice != null) {
				mDevice.disconnectAll();
			}

			if (mConnection != null) {
				mConnection.disconnect();
				// With the connection nulled, isMute falls back to mIsMute and sendDigit does
				// nothing from here on. The device is kept until finalize releases it.
				mConnection = null;
			}

			if (mListener != null) {
				// Notified with the error stored by onMyDisconnect, or null and 0 when disconnect
				// is called directly, then dropped so it is notified at most once.
				mListener.onDisconnect(this, mError, mErrorCode);
				mListener = null;
			}
		}
	}

	@Override
	protected void finalize() {
		// Runs when the object is collected; after disconnect mConnection is null, so usually only
		// the device is released.
		if (mConnection != null) {
			mConnection.disconnect();
		}

		if (mDevice != null) {
			mDevice.release();
		}
	}

	public void onSuccess() {
		// A non-zero time marks the call as answered for the disconnect handlers.
		mCallTime = System.currentTimeMillis();

		if (mListener != null) {
			mListener.onSuccess(this);
		}

		BroadcastCenter.getInstance().send(BroadcastId.CallOutUpdate);

		// Applies the speaker setting that PhoneManager keeps for calls once the call is up.
		boolean speaker = PhoneManager.getSingleton()
				.isSpeakerOpenInCommunication();
		PhoneManager.getSingleton().openSpeaker(speaker);
	}

	public void onMyDisconnect(Error error) {
		onMyDisconnect(error, 0, null, null);
	}

	public void onMyDisconnect(Error error, int errorCode, String errorMsg,
			FastJSONObject errorObj) {
		// Stored before disconnect, so the listener sees them. On a phone that is already
		// disconnected they still change, but nobody is notified.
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
