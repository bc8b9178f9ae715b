/*
 * Stand-in for Google Maps Android API v2 (play-services-maps, not on a registry this build reaches):
 * the map's control switches (no controls are drawn).
 */
package com.google.android.gms.maps;

public class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
