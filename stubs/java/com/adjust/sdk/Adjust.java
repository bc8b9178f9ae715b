/*
 * Stand-in for the Adjust attribution SDK (3.x) class com.adjust.sdk.Adjust: lets the app's code
 * run; no attribution service is reached and nothing is recorded.
 */
package com.adjust.sdk;

public class Adjust {
    public static void trackEvent(String eventToken) {
    }
}
