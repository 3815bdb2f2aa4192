/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Moves the centre and sets the zoom of its MapView; nothing is drawn or animated.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * Stored unclamped, unlike the maps library's setZoom, which keeps levels within 1 to 21.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		return zoomLevel;
	}
}
