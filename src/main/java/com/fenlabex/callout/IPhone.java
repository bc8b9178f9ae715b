package com.fenlabex.callout;

import com.alibaba.fastjson.FastJSONObject;

/**
 * One call-out to a telephone number through a back end (pjsua or Twilio).
 */
public abstract class IPhone {

	public enum Error {
		ConnectFailed, ConnectFailed2, UnderMaintenance
	}

	public interface MyListener {
		void onSuccess(IPhone phone);

		void onDisconnect(IPhone phone, Error error, int errorCode);
	}

	public abstract String getName();

	public abstract String getPhoneNumber();

	public abstract long getCallTime();

	public abstract boolean isMute();

	public abstract void setMute(boolean mute);

	public abstract boolean isConnect();

	public abstract void sendDigit(String digit);

	public abstract void connect();

	public abstract void disconnect();

	public abstract Error getError();

	public abstract int getErrorCode();

	public abstract String getErrorMsg();

	public abstract FastJSONObject getErrorObj();
}
