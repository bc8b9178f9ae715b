/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: lets the
 * app's code run; Play services are not rebuilt.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
