/*
 * Stand-in for Google Maps Android API v2 (play-services-maps, not on a registry this build reaches):
 * a camera move: a target, and a zoom (NaN keeps the zoom).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
