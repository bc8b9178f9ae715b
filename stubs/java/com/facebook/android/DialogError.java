/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.DialogError: lets the app's code run;
 * no sign-in service is rebuilt.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message + " (" + errorCode + ") " + failingUrl);
    }
}
