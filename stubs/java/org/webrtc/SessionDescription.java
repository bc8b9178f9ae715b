/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.SessionDescription: lets the app's
 * call code run; no media engine is rebuilt.
 */
package org.webrtc;

public class SessionDescription {

    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
