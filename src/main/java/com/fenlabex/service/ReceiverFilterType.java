/*
 * Three enum tags, compared by identity, naming kinds of network events.
 */
package com.fenlabex.service;

public enum ReceiverFilterType {
	ON_NET_NOTI_FEEDS,
	ON_NET_NEW_FEEDS,
	ON_NET_REFRESH
}
