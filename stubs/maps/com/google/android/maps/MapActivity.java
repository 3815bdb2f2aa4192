/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It draws no map: MapActivity is a plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information; each map activity answers it. */
	protected abstract boolean isRouteDisplayed();
}
