/*
 * Stand-in for the phone of the app's era on Robolectric's SDK 35: a Robolectric shadow of
 * LocationManager that, like the older platforms, keeps GpsStatus and NMEA listeners, hands them
 * status events and sentences, and answers getGpsStatus with the last reported satellites.
 * Registered for the tests and the launch in robolectric.properties.
 */
package com.example.myandroid.device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<>();
	private final List<GpsStatus.NmeaListener> nmeaListeners = new CopyOnWriteArrayList<>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix = 0;

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!gpsStatusListeners.contains(listener))
			gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		if (!nmeaListeners.contains(listener))
			nmeaListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	/** A new GpsStatus on each call, holding the satellites and time to first fix last reported. */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// The argument is ignored and a new object returned, whereas the platform fills in and
		// returns a non-null status passed to it.
		return GpsStatus.create(gnssStatus, timeToFirstFix);
	}

	/** The GPS engine reports an event (GpsStatus.GPS_EVENT_*) with its satellites and time to first fix. */
	public void sendGpsStatusEvent(int event, GnssStatus satellites, int firstFixMillis) {
		gnssStatus = satellites;
		timeToFirstFix = firstFixMillis;
		for (GpsStatus.Listener listener : gpsStatusListeners)
			listener.onGpsStatusChanged(event);
	}

	/** The GPS engine emits one NMEA sentence. */
	public void sendNmeaSentence(long timestamp, String sentence) {
		for (GpsStatus.NmeaListener listener : nmeaListeners)
			listener.onNmeaReceived(timestamp, sentence);
	}
}
