/*
 * Stand-in for the Google Maps v1 add-on's MapController: moves the stand-in MapView's centre and
 * zoom (at once; no animation is drawn).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		return mapView.zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}
}
