/*
 * Stand-in for the Tapjoy SDK 11 class com.tapjoy.TJActionRequest: lets the app's offerwall code
 * run; no offers service is rebuilt; no request is ever made.
 */
package com.tapjoy;

public class TJActionRequest {

    private TJActionRequest() {
    }
}
