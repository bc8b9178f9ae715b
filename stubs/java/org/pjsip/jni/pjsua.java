/*
 * Stand-in for pjsua's SWIG module org.pjsip.jni.pjsua over the native pjsip library (which this
 * machine lacks; stubs/native/pjsua.c is its empty stand-in so that the app's loadLibrary works):
 * no SIP server and no telephone line are reached. A call is placed, reports CALLING, and then
 * DISCONNECTED without ever being confirmed, on a thread of its own as the native library does.
 */
package org.pjsip.jni;

public class pjsua {
    static final int CALLING = 1, DISCONNECTED = 6;

    private static PjsuaAppCallback callback;
    private static int lastCallId = -1;
    private static boolean inCall;
    private static int mute;

    public static void setCallbackObject(PjsuaAppCallback cb) {
        callback = cb;
    }

    public static void pjsuaStart() {
    }

    public static void pjsuaDestroy() {
        inCall = false;
    }

    public static void cmd_add_account(String id, String registrar, String realm, String user, String pass, int flags) {
    }

    public static void cmd_unreg_account() {
    }

    public static synchronized int cmd_make_single_call(String uri, String lsi, String lsk, String deviceKey, String appType) {
        final int id = ++lastCallId;
        inCall = true;
        new Thread(() -> {
            report(id, CALLING);
            report(id, DISCONNECTED); // no line to the number
        }, "pjsua").start();
        return id;
    }

    private static synchronized void report(int id, int state) {
        if (callback != null && (state != DISCONNECTED || inCall && id == lastCallId)) {
            if (state == DISCONNECTED) {
                inCall = false;
            }
            callback.onCallStateChanged(id, state);
        }
    }

    public static void cmd_hangup_call() {
        report(lastCallId, DISCONNECTED);
    }

    public static void cmd_mute(int on) {
        mute = on;
    }

    public static int cmd_is_mute() {
        return mute;
    }

    public static void cmd_dtmf_2833(String digits) {
    }
}
