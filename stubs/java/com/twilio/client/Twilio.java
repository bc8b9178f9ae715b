/*
 * Stand-in for the Twilio Client Android SDK (1.x) class com.twilio.client.Twilio: lets the app's
 * call-out code run; no Twilio service and no telephone line are reached (see Connection).
 */
package com.twilio.client;

public class Twilio {
    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return new Device(listener);
    }
}
