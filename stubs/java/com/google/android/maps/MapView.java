/*
 * Stand-in for the Google Maps v1 add-on's MapView: keeps a centre and a zoom level and maps its
 * pixels to points. It draws no map (the tile service is retired).
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				double world = 256 * Math.pow(2, zoom);
				double lat = Math.toRadians(center.getLatitudeE6() / 1e6);
				double cx = (center.getLongitudeE6() / 1e6 + 180) / 360 * world;
				double cy = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
				double px = cx + x - getWidth() / 2.0;
				double py = cy + y - getHeight() / 2.0;
				double lng = px / world * 360 - 180;
				double latOut = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
				return new GeoPoint((int) (latOut * 1e6), (int) (lng * 1e6));
			}
		};
	}
}
