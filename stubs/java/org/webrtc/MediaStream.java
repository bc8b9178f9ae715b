/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.MediaStream: lets the app's call
 * code run; no media engine is rebuilt: a stream holds the video tracks added to it and carries no
 * media.
 */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

    MediaStream() {
    }

    public boolean addTrack(AudioTrack track) {
        return true;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
