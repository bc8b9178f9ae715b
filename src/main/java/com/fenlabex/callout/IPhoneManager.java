package com.fenlabex.callout;

/**
 * Starts and holds the call of one back end for PhoneManager.
 */
public abstract class IPhoneManager {

	public abstract IPhone getInfo();

	/**
	 * @return true when the call was started
	 */
	protected abstract boolean init(String name, String number, String token);

	public abstract boolean isConnect();

	public abstract void disconnect();
}
