/*
 * Stand-in for the Twilio Client Android SDK (1.x) class com.twilio.client.Device: each connect
 * makes a Connection that never reaches the number.
 */
package com.twilio.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Device {
    private final List<Connection> connections = new ArrayList<>();

    Device(DeviceListener listener) {
    }

    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        Connection c = new Connection(listener);
        connections.add(c);
        c.start();
        return c;
    }

    public void disconnectAll() {
        for (Connection c : connections) {
            c.disconnect();
        }
    }

    public void release() {
        disconnectAll();
    }
}
