/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.PeerConnection: lets the app's call
 * code run; no media engine is rebuilt and no media flows. It makes a plain SDP for offers and
 * answers, gathers one loopback host candidate once its local description is set, and reports
 * the ICE connection CONNECTED once both descriptions are set and candidates went both ways (its
 * own gathered, one of the peer's added). Its observers are called on the main looper, later.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER }

    public interface Observer {
        void onError();

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Observer observer;
    private SessionDescription local, remote;
    private boolean gathered, peerCandidate;
    private IceConnectionState ice = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remote;
    }

    /** Without a remote description a candidate cannot be added. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || candidate.sdp == null || candidate.sdp.isEmpty()) {
            return false;
        }
        peerCandidate = true;
        checkConnected();
        return true;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return true;
    }

    public void createOffer(final SdpObserver sdp, MediaConstraints constraints) {
        created(sdp, SessionDescription.Type.OFFER);
    }

    /** An answer needs the peer's offer first. */
    public void createAnswer(final SdpObserver sdp, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            main.post(() -> sdp.onCreateFailure("no remote offer"));
            return;
        }
        created(sdp, SessionDescription.Type.ANSWER);
    }

    private void created(final SdpObserver sdp, final SessionDescription.Type type) {
        final String text = "v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\n"
                + "t=0 0\r\nm=audio 1 RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\n";
        main.post(() -> sdp.onCreateSuccess(new SessionDescription(type, text)));
    }

    public void setLocalDescription(final SdpObserver sdp, SessionDescription desc) {
        local = desc;
        main.post(() -> {
            sdp.onSetSuccess();
            if (!gathered && ice != IceConnectionState.CLOSED) {
                gathered = true;
                ice = IceConnectionState.CHECKING;
                observer.onIceConnectionChange(ice);
                observer.onIceCandidate(new IceCandidate("audio", 0,
                        "a=candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + (hashCode() & 0x3fff))
                                + " typ host generation 0"));
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdp, SessionDescription desc) {
        remote = desc;
        main.post(() -> {
            sdp.onSetSuccess();
            checkConnected();
        });
    }

    private void checkConnected() {
        if (local != null && remote != null && gathered && peerCandidate && ice == IceConnectionState.CHECKING) {
            ice = IceConnectionState.CONNECTED;
            main.post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        }
    }

    public SignalingState signalingState() {
        return local != null && local.type == SessionDescription.Type.OFFER && remote == null
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
    }

    public IceConnectionState iceConnectionState() {
        return ice;
    }

    public void dispose() {
        ice = IceConnectionState.CLOSED;
    }
}
