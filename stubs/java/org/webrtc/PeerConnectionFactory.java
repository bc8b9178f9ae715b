/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.PeerConnectionFactory: lets the
 * app's call code run; no media engine is rebuilt: the factory makes objects that carry no media.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    /** No native engine is present, so the globals are never initialised. */
    public static boolean initializeAndroidGlobals(Context context) {
        return false;
    }

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
