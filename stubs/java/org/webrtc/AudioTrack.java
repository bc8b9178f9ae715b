/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.AudioTrack: lets the app's call code
 * run; no media engine is rebuilt: the track keeps its enabled flag and carries no sound.
 */
package org.webrtc;

public class AudioTrack {
    private boolean enabled = true;

    AudioTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
