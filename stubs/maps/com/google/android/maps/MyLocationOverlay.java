/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * While enabled, the overlay takes location updates from the device's LocationManager, keeps the
 * last fix, and runs the runOnFirstFix Runnables at the first fix. It draws no marker.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint myLocation = null;
	private boolean enabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		// The mapView argument is unused here; the maps library's overlay draws on that view.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		if (!enabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			enabled = true;
		}
		// Returns true whenever reached, whereas the maps library reports whether any provider
		// could be enabled.
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the Runnable at the first fix, or at once when there is a fix already. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
		List<Runnable> waiting = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		for (Runnable runnable : waiting)
			runnable.run();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
