/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.DataChannel: lets the app's call
 * code run; no media engine is rebuilt; no data channel is ever opened.
 */
package org.webrtc;

public class DataChannel {

    private DataChannel() {
    }
}
