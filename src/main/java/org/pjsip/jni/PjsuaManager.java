/*
 * Wraps the pjsua native calls in a static state machine that moves from Uninit to Init to
 * Calling, for one SIP account and one outgoing call at a time. initPjsua must run before call,
 * and release returns everything to Uninit. State changes from the native callback are posted to a
 * Handler, which looks up the listener registered for that call id, notifies it, and clears the
 * current call when its disconnect arrives.
 */
package org.pjsip.jni;

import android.os.Handler;

import java.util.HashMap;

public class PjsuaManager {
	static {
		System.loadLibrary("pjsua");
	}

	/**
	 * HOST and PORT build the account and callee SIP URIs in initPjsua and call.
	 */
	private static final String HOST = "sip.voip.example";
	private static final String PORT = "15060";
	private static final String PASSWORD = "YOUR_SIP_PASSWORD";

	/**
	 * Saved once in initPjsua, sent with every call, and cleared by release.
	 */
	private static String lsi;
	private static String lsk;
	private static String deviceKey1;
	private static String appType;

	private enum PjsuaState {
		Uninit, Init, Calling
	}

	public enum CallState {
		STATE_NULL, STATE_CALLING, STATE_INCOMING, STATE_EARLY, STATE_CONNECTING, STATE_CONFIRMED, STATE_DISCONNECTED;

	}

	public interface CallStateListener {
		void onCallStateUpdate(CallState state);
	}

	private static PjsuaState currentState = PjsuaState.Uninit;
	/**
	 * -1 means no active call; it is reset by hangup, release, and the disconnect of the current
	 * call.
	 */
	private static int currentCallId = -1;

	/**
	 * Entries are removed after a DISCONNECTED notification or by release.
	 */
	private static HashMap<Integer, CallStateListener> callStateListener = new HashMap<Integer, CallStateListener>();

	/**
	 * A Handler built without a Looper binds to the looper of the thread that first loads this
	 * class, so listeners run on that thread.
	 */
	private static Handler handler = new Handler();

	private static PjsuaAppCallback callback = new PjsuaAppCallback() {
		@Override
		public void onCallStateChanged(final int callId, final int callState) {
			super.onCallStateChanged(callId, callState);
			handler.post(new Runnable() {

				@Override
				public void run() {
					CallStateListener listener = callStateListener.get(callId);
					// callState is used as an ordinal, so the order of the CallState constants
					// must match the codes the native side sends.
					CallState currentCallState = CallState.values()[callState];
					// A late disconnect for a call that was already hung up or replaced leaves the
					// state alone, because currentCallId no longer matches.
					if (currentCallId == callId && CallState.STATE_DISCONNECTED == currentCallState && currentState == PjsuaState.Calling) {
						currentState = PjsuaState.Init;
						currentCallId = -1;
					}
					if (listener != null) {
						listener.onCallStateUpdate(currentCallState);
						if (CallState.STATE_DISCONNECTED == currentCallState) {
							callStateListener.remove(callId);
						}
					}
				}
			});
		}

		@Override
		public void onRegisterStateChanged(int code) {
			super.onRegisterStateChanged(code);
		}
	};

	public static void init() {

	}

	/**
	 * Ignored unless the state is Uninit, so a repeated call keeps the first credentials; the
	 * callback is registered before the stack starts.
	 */
	public static void initPjsua(String lsi, String lsk, String deviceKey1, String appType) {
		if (currentState == PjsuaState.Uninit) {
			PjsuaManager.lsi = lsi;
			PjsuaManager.lsk = lsk;
			PjsuaManager.deviceKey1 = deviceKey1;
			PjsuaManager.appType = appType;
			pjsua.setCallbackObject(callback);
			pjsua.pjsuaStart();
			pjsua.cmd_add_account("sip:" + lsi + "@" + HOST, "sip:" + HOST, HOST,
					lsi, PASSWORD, 0);
			currentState = PjsuaState.Init;
		}
	}

	public static void release() {
		if (currentState != PjsuaState.Uninit) {
			callStateListener.clear();
			lsi = null;
			lsk = null;
			deviceKey1 = null;
			appType = null;
			currentCallId = -1;
			pjsua.cmd_unreg_account();
			pjsua.pjsuaDestroy();
			currentState = PjsuaState.Uninit;
		}
	}

	/**
	 * Ignored unless the state is Init, so a second call while one is active does nothing; the
	 * listener is keyed by the id the native call returns.
	 */
	public static void call(String phoneNumber, CallStateListener listener) {
		if (currentState == PjsuaState.Init) {
			currentCallId = pjsua.cmd_make_single_call("sip:" + phoneNumber + "@" + HOST + ":" + PORT, lsi, lsk, deviceKey1, appType);
			callStateListener.put(currentCallId, listener);
			currentState = PjsuaState.Calling;
		}
	}

	public static void hangup() {
		if (currentState == PjsuaState.Calling) {
			// The listener stays in the map, so the later DISCONNECTED callback still reaches it.
			pjsua.cmd_hangup_call();
			currentCallId = -1;
			currentState = PjsuaState.Init;
		}
	}

	public static void mute(boolean isMute) {
		if (currentState != PjsuaState.Uninit) {
			pjsua.cmd_mute(isMute ? 1 : 0);
		}
	}

	public static void sendDtmf(String dtmf) {
		if (currentState != PjsuaState.Uninit) {
			pjsua.cmd_dtmf_2833(dtmf);
		}
	}

	/**
	 * Returns false without a native query while the state is Uninit.
	 */
	public static boolean isMute() {
		if (currentState != PjsuaState.Uninit) {
			return pjsua.cmd_is_mute() != 0;
		} else {
			return false;
		}
	}

}
