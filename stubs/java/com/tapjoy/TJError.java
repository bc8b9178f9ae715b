/*
 * Stand-in for the Tapjoy SDK 11 class com.tapjoy.TJError: lets the app's offerwall code run; no
 * offers service is rebuilt; no error is ever made.
 */
package com.tapjoy;

public class TJError {

    private TJError() {
    }
}
