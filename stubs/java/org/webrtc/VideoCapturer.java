/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.VideoCapturer: lets the app's call
 * code run; no media engine is rebuilt: no camera device is opened, so create() finds none.
 */
package org.webrtc;

public class VideoCapturer {

    private VideoCapturer() {
    }

    public static VideoCapturer create(String deviceName) {
        return null;
    }
}
