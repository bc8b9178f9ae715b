/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.SdpObserver: lets the app's call
 * code run; no media engine is rebuilt.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
