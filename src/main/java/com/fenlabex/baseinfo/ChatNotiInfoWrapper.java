package com.fenlabex.baseinfo;

/**
 * The chat-message notification; an open chat clears it.
 */
public class ChatNotiInfoWrapper extends NotiInfoWrapper {
	private static ChatNotiInfoWrapper sSingleton = new ChatNotiInfoWrapper();

	public static ChatNotiInfoWrapper getSingleton() {
		return sSingleton;
	}
}
