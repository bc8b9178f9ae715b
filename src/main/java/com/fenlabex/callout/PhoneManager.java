package com.fenlabex.callout;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.global.context.helper.GlobalContextHelper;

/**
 * The paid call-out: asks the server for a call token (the server checks the credit and refuses
 * with its error code), starts the call on the back end the server names (pjsua, else Twilio),
 * shows CallOutCallingActivity, and at the end keeps the error for that screen, logs the call and
 * sends CallOutEnd.
 */
public class PhoneManager implements IPhone.MyListener {

	/** Back ends as the server names them in its token reply. */
	public static final int TYPE_PJSUA = 0;
	public static final int TYPE_TWILIO = 1;

	private static PhoneManager sSingleton;

	private IPhoneManager mManager;
	private IPhone mPhone;
	private boolean mCalling;
	private int mCallType;
	private String mName;
	private String mPhoneNumber;
	private long mStartTime;
	private boolean mSpeakerOpen;
	private IPhone.Error mError;
	private int mErrorCode;
	private String mErrorMsg;
	private FastJSONObject mErrorObj;

	public static PhoneManager getSingleton() {
		if (sSingleton == null) {
			sSingleton = new PhoneManager();
		}
		return sSingleton;
	}

	/**
	 * A call already going on is shown again instead.
	 */
	public void call(Context context, String name, String number, boolean showScreen) {
		if (!isConnect()) {
			mCalling = true;
			mPhone = null;
			mManager = null;
			mName = name;
			mPhoneNumber = number;
			mStartTime = System.currentTimeMillis();
			mError = null;
			mErrorCode = 0;
			mErrorMsg = null;
			mErrorObj = null;
			NetworkEngine.getSingleton().getCallOutToken(number, new NetworkEngine.GetCallOutTokenListener() {
				@Override
				public void onToken(int type, String token) {
					start(type, token);
				}

				@Override
				public void onError(int errorCode, String errorMsg, FastJSONObject errorObj) {
					mErrorCode = errorCode;
					mErrorMsg = errorMsg;
					mErrorObj = errorObj;
					end();
				}
			});
		}
		if (showScreen) {
			Intent intent = new Intent(context, CallOutCallingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	private void start(int type, String token) {
		if (!mCalling) {
			return; // hung up while the token was on its way
		}
		mCallType = type;
		if (type == TYPE_PJSUA) {
			PjsuaPhoneManager manager = new PjsuaPhoneManager();
			if (manager.init(mName, mPhoneNumber, token)) {
				mManager = manager;
				mPhone = manager.getInfo();
				return;
			}
			mCallType = TYPE_TWILIO;
		}
		mPhone = new TwilioPhone(mName, mPhoneNumber, token, this);
		mPhone.connect();
	}

	public boolean isConnect() {
		return mCalling;
	}

	public void disconnect() {
		if (mManager != null) {
			mManager.disconnect();
		} else if (mPhone != null) {
			mPhone.disconnect();
		} else if (mCalling) {
			end();
		}
	}

	/** A back end's call ended. */
	public void disconnect(IPhoneManager manager) {
		if (manager == mManager) {
			IPhone phone = manager.getInfo();
			onDisconnect(phone, phone.getError(), phone.getErrorCode());
		}
	}

	@Override
	public void onSuccess(IPhone phone) {
	}

	@Override
	public void onDisconnect(IPhone phone, IPhone.Error error, int errorCode) {
		if (phone != null && phone == mPhone) {
			mError = error;
			mErrorCode = errorCode;
			mErrorMsg = phone.getErrorMsg();
			mErrorObj = phone.getErrorObj();
			end();
		}
	}

	private void end() {
		if (!mCalling) {
			return;
		}
		mCalling = false;
		long callTime = getCallTime();
		int duration = callTime == 0 ? 0 : (int) (System.currentTimeMillis() - callTime);
		mManager = null;
		CallLogManager.getInstance().addCallOutLog(mName, mPhoneNumber, duration, mStartTime);
		CallOutCredit.getInstance().load(GlobalContextHelper.getContext());
		BroadcastCenter.getInstance().send(BroadcastId.CallOutEnd);
	}

	public String getName() {
		return mName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	/** When the line connected (ms), 0 while it has not. */
	public long getCallTime() {
		return mPhone != null ? mPhone.getCallTime() : 0;
	}

	public IPhone getPhone() {
		return mPhone;
	}

	public int getCallType() {
		return mCallType;
	}

	public boolean isMute() {
		return mPhone != null && mPhone.isMute();
	}

	public void setMute(boolean mute) {
		if (mPhone != null) {
			mPhone.setMute(mute);
		}
	}

	public void sendDigit(String digit) {
		if (mPhone != null) {
			mPhone.sendDigit(digit);
		}
	}

	public boolean isSpeakerOpenInCommunication() {
		return mSpeakerOpen;
	}

	public void setSpeakerOpenInCommunication(boolean open) {
		mSpeakerOpen = open;
		openSpeaker(open);
	}

	public void openSpeaker(boolean open) {
		AudioManager audioManager = GlobalContextHelper.getSingleton().getAudioManager();
		audioManager.setSpeakerphoneOn(open);
	}

	public IPhone.Error getError() {
		return mError;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public FastJSONObject getErrorObj() {
		return mErrorObj;
	}
}
