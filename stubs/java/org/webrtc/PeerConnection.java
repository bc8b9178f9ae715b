/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.PeerConnection: lets the app's call
 * code run; no media engine is rebuilt: this connection holds no descriptions, makes no SDP,
 * gathers no candidates and stays in ICE state NEW.
 */
package org.webrtc;

public class PeerConnection {

    public enum IceGatheringState { NEW }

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

    PeerConnection() {
    }

    public SessionDescription getRemoteDescription() {
        return null;
    }

    /** Without a remote description a candidate cannot be added. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return false;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return true;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
    }

    public SignalingState signalingState() {
        return SignalingState.STABLE;
    }

    public IceConnectionState iceConnectionState() {
        return IceConnectionState.NEW;
    }

    public void dispose() {
    }
}
