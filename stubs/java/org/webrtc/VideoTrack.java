/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.VideoTrack: lets the app's call code
 * run; no media engine is rebuilt: the track carries no frames, so its renderers are never called.
 */
package org.webrtc;

public class VideoTrack {

    VideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
    }

    public void dispose() {
    }
}
