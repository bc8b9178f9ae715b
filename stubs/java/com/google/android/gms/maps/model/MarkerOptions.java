/*
 * Stand-in for Google Maps Android API v2 (play-services-maps, not on a registry this build reaches):
 * a marker to add.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
