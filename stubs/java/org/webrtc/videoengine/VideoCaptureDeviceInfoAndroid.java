/*
 * Stand-in for org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid as the app's patched libjingle
 * had it (a singleton with switchCamera): lets the app's call code run; no capture engine is
 * rebuilt, so there is never an instance.
 */
package org.webrtc.videoengine;

public class VideoCaptureDeviceInfoAndroid {

    private VideoCaptureDeviceInfoAndroid() {
    }

    public static VideoCaptureDeviceInfoAndroid getSingleton() {
        return null;
    }

    public void switchCamera() {
    }
}
