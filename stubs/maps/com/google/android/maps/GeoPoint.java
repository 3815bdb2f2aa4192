/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * A point on the map in microdegrees; two points are equal when their coordinates are.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoPoint))
			return false;
		GeoPoint point = (GeoPoint) other;
		return latitudeE6 == point.latitudeE6 && longitudeE6 == point.longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}
}
