/*
 * Stand-in for the Google Maps v1 add-on's MapActivity (shipped with the Google APIs add-on, not
 * served by any registry; its service is retired): a plain Activity, so the map screen runs.
 * No map renderer is rebuilt.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
