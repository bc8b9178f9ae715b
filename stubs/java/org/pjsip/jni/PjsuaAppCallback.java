/*
 * Stand-in for pjsua's SWIG director class org.pjsip.jni.PjsuaAppCallback (the pjsip library's
 * Java side): the app subclasses it to hear of call and registration states. Call states are
 * pjsip's order: NULL, CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, DISCONNECTED.
 */
package org.pjsip.jni;

public class PjsuaAppCallback {
    public void onCallStateChanged(int callId, int callState) {
    }

    public void onRegisterStateChanged(int code) {
    }
}
