/*
 * Stand-in for the libjingle (2013) Java API class org.webrtc.MediaConstraints: lets the app's
 * call code run; no media engine is rebuilt.
 */
package org.webrtc;

public class MediaConstraints {
}
