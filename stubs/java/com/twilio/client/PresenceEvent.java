/*
 * Stand-in for the Twilio Client Android SDK (1.x) class com.twilio.client.PresenceEvent (no
 * presence is ever reported).
 */
package com.twilio.client;

public class PresenceEvent {
}
