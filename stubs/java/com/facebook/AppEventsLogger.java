/*
 * Stand-in for the Facebook SDK 3 class com.facebook.AppEventsLogger: lets the app's code run; no
 * event is reported anywhere.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
