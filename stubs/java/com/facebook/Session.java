/*
 * Stand-in for the Facebook SDK 3 class com.facebook.Session: lets the app's code run; no sign-in
 * service is rebuilt, so no session is ever opened.
 */
package com.facebook;

public class Session {
    public final void closeAndClearTokenInformation() {
    }
}
