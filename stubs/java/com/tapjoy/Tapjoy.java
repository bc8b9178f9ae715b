/*
 * Stand-in for the Tapjoy SDK 11 class com.tapjoy.Tapjoy: lets the app's offerwall code run; no
 * offers service is rebuilt: connecting always fails, so nothing is ever credited.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {

    private Tapjoy() {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags,
            TJConnectListener listener) {
        if (listener != null) {
            listener.onConnectFailure();
        }
    }

    public static void setDebugEnabled(boolean enable) {
    }
}
