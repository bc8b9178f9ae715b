/*
 * Stand-in for the Twilio Client Android SDK (1.x) interface com.twilio.client.DeviceListener.
 */
package com.twilio.client;

public interface DeviceListener {
    void onStartListening(Device device);

    void onStopListening(Device device);

    void onStopListening(Device device, int errorCode, String errorMessage);

    boolean receivePresenceEvents(Device device);

    void onPresenceChanged(Device device, PresenceEvent event);
}
