/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: lets
 * the app's code run; Play services are not rebuilt, so they are reported missing.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
