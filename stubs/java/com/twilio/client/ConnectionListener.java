/*
 * Stand-in for the Twilio Client Android SDK (1.x) interface com.twilio.client.ConnectionListener.
 */
package com.twilio.client;

public interface ConnectionListener {
    void onConnecting(Connection connection);

    void onConnected(Connection connection);

    void onDisconnected(Connection connection);

    void onDisconnected(Connection connection, int errorCode, String errorMessage);
}
