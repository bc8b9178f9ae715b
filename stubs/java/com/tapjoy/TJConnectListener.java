/*
 * Stand-in for the Tapjoy SDK 11 class com.tapjoy.TJConnectListener: lets the app's offerwall code
 * run; no offers service is rebuilt.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
