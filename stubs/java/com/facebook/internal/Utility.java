/*
 * Stand-in for the Facebook SDK 3 class com.facebook.internal.Utility: lets the app's code run. The
 * SDK's sign-in web dialog is not rebuilt, so there are no sign-in cookies to clear.
 */
package com.facebook.internal;

import android.content.Context;

public final class Utility {
    public static void clearFacebookCookies(Context context) {
    }
}
