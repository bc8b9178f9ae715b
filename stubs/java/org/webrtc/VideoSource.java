/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.VideoSource: lets the app's call
 * code run; no media engine is rebuilt.
 */
package org.webrtc;

public class VideoSource {

    VideoSource() {
    }

    public void dispose() {
    }
}
