/*
 * Stand-in for the Twilio Client Android SDK (1.x) class com.twilio.client.Connection: there is
 * no telephone line here, so a connection reports connecting and then ends with Twilio's
 * connection error (31005), on a thread of its own as the SDK does.
 */
package com.twilio.client;

public class Connection {
    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    static final int CONNECTION_ERROR = 31005;

    private final ConnectionListener listener;
    private volatile State state = State.PENDING;
    private boolean muted;

    Connection(ConnectionListener listener) {
        this.listener = listener;
    }

    void start() {
        state = State.CONNECTING;
        new Thread(() -> {
            listener.onConnecting(this);
            if (end()) {
                listener.onDisconnected(this, CONNECTION_ERROR, "Connection error: no telephone line");
            }
        }, "twilio").start();
    }

    private synchronized boolean end() {
        boolean was = state != State.DISCONNECTED;
        state = State.DISCONNECTED;
        return was;
    }

    public State getState() {
        return state;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void sendDigits(String digits) {
    }

    public void disconnect() {
        if (end()) {
            listener.onDisconnected(this);
        }
    }
}
