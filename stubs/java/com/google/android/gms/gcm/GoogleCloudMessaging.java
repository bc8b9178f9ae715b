/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: lets the
 * app's code run; no push service is rebuilt, so registering fails as it does on a device without
 * Play services.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
