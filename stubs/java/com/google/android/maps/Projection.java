/*
 * Stand-in for the Google Maps v1 add-on's Projection: screen pixels of the stand-in MapView to
 * points, in the Web Mercator projection of 256-pixel tiles the v1 maps used.
 */
package com.google.android.maps;

public interface Projection {

	GeoPoint fromPixels(int x, int y);
}
