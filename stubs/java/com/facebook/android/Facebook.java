/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.Facebook: lets the app's code run; no
 * sign-in service is rebuilt. A sign-in or dialog ends as the SDK's web dialog ends when the
 * service cannot be reached: the listener's onError is called on the main thread.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.facebook.Session;

public class Facebook {

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        dialog(activity, "oauth", null, listener);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        final String url = "https://m.facebook.com/dialog/" + action + "?client_id=" + mAppId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new DialogError("The sign-in service cannot be reached",
                        WebViewClient.ERROR_HOST_LOOKUP, url));
            }
        });
    }

    public String getAccessToken() {
        return null;
    }

    public long getAccessExpires() {
        return 0;
    }

    public final Session getSession() {
        return null;
    }

    public String logout(Context context) {
        return "true";
    }
}
