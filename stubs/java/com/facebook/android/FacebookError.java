/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.FacebookError: lets the app's code
 * run; no sign-in service is rebuilt.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
