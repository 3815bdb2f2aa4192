/*
 * Robolectric tests of the CellTracker activity, each starting from the GSM phone with a SIM that
 * setUpPhone prepares through the shadow TelephonyManager. A test may change the phone first, then
 * calls start(), which builds the activity, and feeds it cell, signal, data-connection, location,
 * GPS status, NMEA, battery and menu events. Results are read back from the seven status lines,
 * the MapView, the options menu, the shared preferences and the cell_data_ and gps_data_ files
 * under external storage. The event helpers idle the main looper so queued callbacks have run
 * before anything is asserted, and assertExits covers paths that end the process.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.widget.TextView;

import com.example.myandroid.device.DeviceSignalStrength;
import com.example.myandroid.device.ShadowDeviceLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerTest {
	/**
	 * Ids of the seven status lines; line(n) reads entry n - 1, so line(1) is the cell line and
	 * line(7) the battery line.
	 */
	private static final int[] LINES = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
			R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7};

	private Context context;
	private ShadowTelephonyManager phone;
	/**
	 * Extracted as ShadowDeviceLocationManager so tests can also send GPS status events and NMEA
	 * sentences.
	 */
	private ShadowDeviceLocationManager location;
	private ActivityController<CellTracker> controller;
	private CellTracker app;

	@Before
	public void setUpPhone() {
		context = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setSimOperator("310260");
		phone.setNetworkOperatorName("Example Net");
		// PSC 117, LAC 4321, CID 56789: the first status line at launch reads GSM 117:4321:56789.
		phone.setCellLocation(gsmCell(117, 4321, 56789));
		location = Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
	}

	// ---- the device and the host ----

	private void start() {
		// setup() runs create, start, postCreate, resume and visible, so the activity is listening
		// when start() returns; any phone or preference change meant for launch goes before it.
		controller = Robolectric.buildActivity(CellTracker.class).setup();
		app = controller.get();
	}

	/**
	 * Arguments come in PSC, LAC, CID order, the order the first status line shows them, while
	 * setLacAndCid takes LAC first.
	 */
	private static GsmCellLocation gsmCell(int psc, int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		cell.setPsc(psc);
		return cell;
	}

	private void startCdma(int bsLat, int bsLon) {
		// The phone type and cell change before start() so the activity starts as a CDMA phone;
		// setUpPhone left it GSM.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		phone.setCellLocation(cdmaCell(bsLat, bsLon));
		start();
	}

	private static CellLocation cdmaCell(int bsLat, int bsLon) {
		CdmaCellLocation cell = new CdmaCellLocation();
		// 291 is the base station id, 4 the system id and 5 the network id, shown as CDMA 4:5:291;
		// the coordinates are in quarter seconds of arc, so 14400 is 1.0 degree and -28800 is
		// -2.0, as the BASE line shows.
		cell.setCellLocationData(291, bsLat, bsLon, 4, 5);
		return cell;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(String provider, double lat, double lon, long time, Bundle extras) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(8);
		// The wall-clock time comes from the caller; networkFixesBySourceAndAfterGps back-dates a
		// GPS fix with it.
		fix.setTime(time);
		fix.setExtras(extras);
		// With the Long Time setting of 10000 ms, an 11 s step still lets each fix through the
		// request's interval; the elapsed realtime is read after the step so the fix carries the
		// advanced clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));	// past minTime
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.simulateLocation(fix);
		idle();
	}

	private void gpsFix(double lat, double lon) {
		fix(LocationManager.GPS_PROVIDER, lat, lon, System.currentTimeMillis(), null);
	}

	private void broadcast(Intent intent) {
		// Not sticky, so only receivers registered now get it; the idle runs them before the
		// caller asserts.
		context.sendBroadcast(intent);
		idle();
	}

	private static Intent battery(int level, int scale) {
		// Plugged USB, 3850 mV and 312 tenths of a degree appear on the battery line as USB, 3.85
		// V and 31.2 C; level 45 on scale 50 shows as 90%.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}

	// ---- what the user sees ----

	/** Status line n without its spinner. */
	private String line(int n) {
		String text = ((TextView) app.findViewById(LINES[n - 1])).getText().toString();
		// Drops the last two characters, so every status line is taken to be at least two
		// characters long; a shorter text throws StringIndexOutOfBoundsException.
		return text.substring(0, text.length() - 2);
	}

	private MapView map() {
		return (MapView) app.findViewById(R.id.mapview);
	}

	private String menu() {
		Menu menu = shadowOf(app).getOptionsMenu();
		StringBuilder titles = new StringBuilder();
		// Titles are joined with '|', so a contains check can also test the order of neighbouring
		// items; a chosen setting ends in ' *'.
		for (int i = 0; i < menu.size(); i++)
			titles.append(menu.getItem(i).getTitle()).append('|');
		return titles.toString();
	}

	private static File appDir() {
		return new File(Environment.getExternalStorageDirectory(), "CellTracker");
	}

	private static File[] files(String prefix) {
		// listFiles gives null when the folder is missing, which makes Arrays.sort throw; File
		// objects sort by path name, and callers take the last one as the newest.
		File[] files = appDir().listFiles((dir, name) -> name.startsWith(prefix));
		Arrays.sort(files);
		return files;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** The newest cell file, one row a line. */
	private static String[] cellRows() throws Exception {
		File[] files = files("cell_data_");
		// split drops trailing empty strings, so a final newline adds no empty row; entry 0 is the
		// header.
		return read(files[files.length - 1]).split("\n");
	}

	private static String[] lastCellRow() throws Exception {
		String[] rows = cellRows();
		// split also drops trailing empty fields, so comparing a row's length with the header's
		// catches empty last columns.
		return rows[rows.length - 1].split(",");
	}

	private static String gpsLog() throws Exception {
		File[] files = files("gps_data_");
		return read(files[files.length - 1]);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("CellTracker", Context.MODE_PRIVATE);
	}

	private boolean requested(String provider, long interval, float distance) {
		// Matches any current request for the provider with exactly this interval and distance, so
		// a request that was replaced gives false.
		for (LocationRequest request : location.getLocationRequests(provider))
			if (request.getIntervalMillis() == interval && request.getMinUpdateDistanceMeters() == distance)
				return true;
		return false;
	}

	private boolean listening() {
		// True only with a phone listener registered for some events, the latest wake lock held
		// and GPS requested at 1000 ms and 2 m, the settings assertClosedAndSaved expects in the
		// preferences.
		return phone.getEventFlags() != 0 && ShadowPowerManager.getLatestWakeLock().isHeld()
				&& requested(LocationManager.GPS_PROVIDER, 1000, 2);
	}

	/** Runs the action, which must end the process with status 0; the exit is refused so the JVM lives. */
	private static void assertExits(Runnable action) {
		// The previous manager is kept and restored in finally so other tests run with it again.
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything else; checkExit turns System.exit into a
		// SecurityException whose message carries the status, so exit(0) gives "exit 0".
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// fail throws AssertionError, which the catch does not take, so an action that returns
			// normally fails the test.
			fail("the process did not exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}

	/** Files closed and settings saved: the files take no more rows, the preferences hold the settings. */
	private void assertClosedAndSaved() throws Exception {
		String[] rows = cellRows();
		String gps = gpsLog();
		// A new cell and a GPS fix after closing are expected to leave both files as they were;
		// the row count and the log text are compared before and after.
		phone.setCellLocation(gsmCell(1, 2, 3));
		gpsFix(1, 2);
		assertEquals(rows.length, cellRows().length);
		assertEquals(gps, gpsLog());
		// 1000 ms and 2 m are the settings listening() checks for.
		assertEquals(1000, prefs().getInt("minTime", -1));
		assertEquals(2f, prefs().getFloat("minDistance", -1), 0);
		assertEquals(map().getZoomLevel(), prefs().getInt("zoom", -1));
	}

	// ---- what the user does, one test each ----

	@Test
	public void launchShowsLinesOpensFilesAndRegisters() throws Exception {
		// Committed before start() so the activity launches with 10000 ms and 20 m, which the menu
		// then marks with ' *'.
		prefs().edit().putInt("minTime", 10000).putFloat("minDistance", 20f).commit();
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		start();

		// DDD5 is 56789 in hex; the last bracket counts cell changes, 0 at launch, and cellIdInHex
		// shows it going 0, 1, 2.
		assertEquals("GSM 117:4321:56789 (DDD5) (0)", line(1));
		assertEquals("MCC+MNC 310:260 Example Net", line(6));
		String[] rows = cellRows();
		// 27 columns; columns 4 to 8 name the GSM ids here and the CDMA ids for a CDMA phone.
		assertEquals("id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon,s_dt,gsmSignalStrength,gsmBitErrorRate,"
				+ "EvDo_dBm,EvDo_SNR,EvDo_ECIO,n_dt,NetworkType,g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,"
				+ "Accuracy,Speed,Bearing,UsedSats,TrackedSats", rows[0]);
		// Column 16, NetworkType, of the first data row holds the type set before start().
		assertEquals("HSPA", rows[1].split(",")[16]);
		assertEquals(1, files("gps_data_").length);
		assertTrue(requested(LocationManager.GPS_PROVIDER, 10000, 20f));
		assertTrue(requested(LocationManager.NETWORK_PROVIDER, 10000, 20f));
		assertNotNull(phone.getListener());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Registrations are reduced to distinct receivers, so one receiver registered for several
		// actions counts once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.map(wrapper -> wrapper.broadcastReceiver).distinct().count());
		assertTrue(menu().contains("Large Step 20.0 m *") && menu().contains("Long Time 10000 msec *"));
	}

	@Test
	public void gsmCellLocationShowsIdsAndWritesRow() throws Exception {
		start();
		phone.setCellLocation(gsmCell(12, 300, 291));
		idle();

		// 291 is 0x123, shown padded as 0123; the count has gone from 0 to 1.
		assertEquals("GSM 12:300:291 (0123) (1)", line(1));
		String[] row = lastCellRow();
		assertEquals(cellRows()[0].split(",").length, row.length);
		// Column 0 is the row id, 1 after the launch row's 0, and column 1 the source: 1 for a
		// cell change, 2 signal, 3 data connection, 4 GPS, 5 Wi-Fi network fix, 6 other network
		// fix, as the tests below show.
		assertEquals(Arrays.asList("1", "1"), Arrays.asList(row[0], row[1]));
		// -1 fills Cdma_Lat and Cdma_Lon on a GSM row.
		assertEquals(Arrays.asList("12", "300", "291", "-1", "-1"), Arrays.asList(row).subList(4, 9));
	}

	@Test
	public void cdmaCellLocationShowsIdsAndBaseStation() throws Exception {
		startCdma(14400, -28800);

		assertEquals("CDMA 4:5:291  (0123) (0)", line(1));
		assertEquals("BASE 1.0 -2.0", line(6));
		String[] row = lastCellRow();
		assertEquals(cellRows()[0].split(",").length, row.length);
		// The latest row is the launch row, id 0, source 1, with the base station written in
		// degrees.
		assertEquals(Arrays.asList("0", "1"), Arrays.asList(row[0], row[1]));
		assertEquals(Arrays.asList("4", "5", "291", "1.0", "-2.0"), Arrays.asList(row).subList(4, 9));
	}

	@Test
	public void signalStrengthShowsLinesAndWritesRow() throws Exception {
		start();
		// Fields in order: GSM ASU 17, BER 99, CDMA dBm -95, Ec/Io -85, EvDo dBm -110, Ec/Io -70,
		// SNR 6, LTE SS 23, RSRP -98, RSRQ -9, RSSNR 12, CQI 15, then the voice type.
		phone.setSignalStrength(new DeviceSignalStrength("17 99 -95 -85 -110 -70 6 23 -98 -9 12 15 gsm|lte"));
		idle();

		assertEquals("GSM ASU 17 BER 99", line(2));
		// EvDo Ec/Io of -70 tenths shows as -7.0; the line ends in the network type, UNKNOWN until
		// a data connection reports one.
		assertEquals("EvDo dBm -110 SNR 6 EcIo -7.0 UNKNOWN", line(3));
		assertEquals("LTE SS 23 dBm -98  -9 12 CQI 15", line(6));
		String[] row = lastCellRow();
		assertEquals("2", row[1]);
		// The row keeps raw values: EvDo_ECIO is -70, not -7.0.
		assertEquals(Arrays.asList("17", "99", "-110", "6", "-70"), Arrays.asList(row).subList(10, 15));
	}

	@Test
	public void dataConnectionShowsNetworkTypeAndWritesRow() throws Exception {
		start();
		// Calls the registered PhoneStateListener directly, so no looper idle is needed.
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);

		assertTrue(line(3), line(3).endsWith(" LTE"));
		String[] row = lastCellRow();
		assertEquals("3", row[1]);
		assertEquals("LTE", row[16]);
	}

	@Test
	public void gpsFixShowsPositionLogsAndCentresMap() throws Exception {
		start();
		fix(LocationManager.GPS_PROVIDER, 37.422005, -122.084095, System.currentTimeMillis(), null);

		// Accuracy 8 comes from fix(); speed and bearing are unset, so 0.0 and 0.
		assertEquals("GPS 37.422 -122.08409 0", line(4));
		assertEquals("R 8  vel 0.0  azi 0  ", line(5));
		assertTrue(gpsLog().startsWith("GPS LL "));
		assertTrue(gpsLog().contains(" 37.422005 -122.084095 0.0 8.0 0.0 0.0\n"));
		String[] row = lastCellRow();
		// Columns 18 to 20 are Provider, Phone_Lat and Phone_Lon, written with all their digits.
		assertEquals(Arrays.asList("4", "gps", "37.422005", "-122.084095"), Arrays.asList(row[1], row[18], row[19], row[20]));
		// The map is centred in microdegrees: 37.422005 becomes 37422005.
		assertEquals(new GeoPoint(37422005, -122084095), map().getMapCenter());
	}

	@Test
	public void networkFixesBySourceAndAfterGps() throws Exception {
		start();
		Bundle wifi = new Bundle();
		wifi.putString("networkLocationType", "wifi");
		fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5, System.currentTimeMillis(), wifi);
		assertEquals("WIFI 1.5 2.5", line(4));
		assertEquals("5", lastCellRow()[1]);

		Bundle cell = new Bundle();
		cell.putString("networkLocationType", "cell");
		fix(LocationManager.NETWORK_PROVIDER, 3, 4, System.currentTimeMillis(), cell);
		assertEquals("6", lastCellRow()[1]);

		// a network fix within 100 s of a GPS fix is ignored, a later one is taken
		fix(LocationManager.GPS_PROVIDER, 5, 6, System.currentTimeMillis(), null);
		int rows = cellRows().length;
		fix(LocationManager.NETWORK_PROVIDER, 7, 8, System.currentTimeMillis(), null);
		assertEquals(rows, cellRows().length);
		assertTrue(line(4).startsWith("GPS 5.0 6.0"));

		// Back-dated by 200000 ms, so the next network fix is more than 100 s after it by getTime
		// and is taken, though the simulated clock moved only 11 s.
		fix(LocationManager.GPS_PROVIDER, 9, 10, System.currentTimeMillis() - 200000, null);
		fix(LocationManager.NETWORK_PROVIDER, 11, 12, System.currentTimeMillis(), null);
		// Without networkLocationType extras the fix shows as NETWORK and counts as source 6.
		assertEquals("NETWORK 11.0 12.0", line(4));
		assertEquals("6", lastCellRow()[1]);
	}

	@Test
	public void disabledProviderClearsPosition() throws Exception {
		start();
		gpsFix(37.5, -122.5);
		// Disabling GPS clears the stored fix; the data-connection row then has, in columns 17 to
		// 22, g_dt 0, Provider none, zero coordinates, altitude 0 and accuracy 0.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_LTE);

		String[] row = lastCellRow();
		assertEquals(Arrays.asList("0", "none", "0.0", "0.0", "0", "0"), Arrays.asList(row).subList(17, 23));
	}

	@Test
	public void gpsStatusEventsAreLoggedAndCounted() throws Exception {
		start();
		// Builder arguments: constellation, id, C/N0, elevation, azimuth, then ephemeris, almanac
		// and used-in-fix flags; satellite 5 is used in the fix, satellite 12 is not.
		GnssStatus satellites = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 31.5f, 45, 120, true, false, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 8, 10, 7, false, false, false, false, 0, false, 0)
				.build();
		location.sendGpsStatusEvent(GpsStatus.GPS_EVENT_STARTED, satellites, 0);
		location.sendGpsStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites, 0);
		// 4321 is what getGpsStatus then reports as time to first fix, logged as 4321 msec.
		location.sendGpsStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX, satellites, 4321);
		location.sendGpsStatusEvent(GpsStatus.GPS_EVENT_STOPPED, satellites, 4321);

		assertEquals("GPS SL STARTED\n"
				+ "GPS SL List of 2 satellites (1 used in fix):\n"
				+ "GPS PRN 5  A=N E=Y U=Y SNR 31.5 azi 120.0 ele 45.0\n"
				+ "GPS PRN 12 A=N E=N U=N  SNR 8   azi 7.0 ele 10.0\n"
				+ "GPS SL TimetoFirstFix 4321 msec\n"
				+ "GPS SL STOPPED\n", gpsLog());
		assertEquals(" S 1/2", line(5));
	}

	@Test
	public void nmeaSentencesAreLogged() throws Exception {
		start();
		// Each sentence is logged after NMEA and its timestamp; this one's own CR LF shows up as '
		// \n' in the log, and the sentence without one ends the log with no newline.
		location.sendNmeaSentence(1000, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
		location.sendNmeaSentence(2000, "$GPRMC,bad");

		assertEquals("NMEA 1000 $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47 \n"
				+ "NMEA 2000 $GPRMC,bad", gpsLog());
	}

	@Test
	public void batteryShowsLineAndExitsWhenLow() throws Exception {
		start();
		// 45 of scale 50 is 90%; 13% leaves the app running, 12% exits.
		broadcast(battery(45, 50));
		assertEquals("USB 90% 3.85 V 31.2 C Li-ion", line(7));
		broadcast(battery(13, 100));
		assertEquals("USB 13% 3.85 V 31.2 C Li-ion", line(7));

		assertExits(() -> broadcast(battery(12, 100)));
		assertEquals("Shutting down", ShadowToast.getTextOfLatestToast());
		// The low-battery toast names the level; the Shutting down toast came after it and is the
		// latest.
		assertTrue(ShadowToast.showedToast("Battery low (12%)"));
		assertClosedAndSaved();
		assertFalse(listening());

		// BATTERY_OKAY starts the listeners again
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertEquals("Battery OKAY", ShadowToast.getTextOfLatestToast());
		assertTrue(listening());
	}

	@Test
	public void batteryLowBroadcastExits() throws Exception {
		start();
		// ACTION_BATTERY_LOW carries no level, so its toast has no percentage.
		assertExits(() -> broadcast(new Intent(Intent.ACTION_BATTERY_LOW)));
		assertTrue(ShadowToast.showedToast("Battery low"));
		assertClosedAndSaved();
	}

	@Test
	public void menuSaveClosesAndReopensFiles() throws Exception {
		start();
		String cellName = files("cell_data_")[0].getName();
		String gpsName = files("gps_data_")[0].getName();
		gpsFix(1, 2);

		// Save reports the data rows of each file, here the launch row and the GPS row in the cell
		// file and the one GPS line in the GPS log, then opens new files.
		shadowOf(app).clickMenuItem(app.iSave);
		assertTrue(ShadowToast.showedToast("Saved: " + appDir() + "/" + cellName + " with 2 lines"));
		assertEquals("Saved: " + appDir() + "/" + gpsName + " with 1 lines", ShadowToast.getTextOfLatestToast());

		gpsFix(3, 4);
		String[] rows = cellRows();
		// The new cell file starts with its header and its ids carry on at 2.
		assertTrue(rows[0].startsWith("id,source"));
		assertEquals("2", rows[rows.length - 1].split(",")[0]);
		assertTrue(gpsLog().endsWith(" 3.0 4.0 0.0 8.0 0.0 0.0\n"));
	}

	@Test
	public void menuExitClosesFilesStopsAndSaves() throws Exception {
		start();
		assertExits(() -> shadowOf(app).clickMenuItem(app.iExit));
		assertClosedAndSaved();
		assertFalse(listening());
	}

	@Test
	public void menuMapModeAndCentering() {
		start();
		shadowOf(app).clickMenuItem(app.iSatellite);
		assertTrue(map().isSatellite());
		shadowOf(app).clickMenuItem(app.iMapView);
		assertFalse(map().isSatellite());

		gpsFix(1, 2);
		// After Don't Center the second fix leaves the map at 1.0, 2.0, that is 1000000, 2000000
		// microdegrees; Center View moves it to the last fix at once.
		shadowOf(app).clickMenuItem(app.iDontCenter);
		gpsFix(3, 4);
		assertEquals(new GeoPoint(1000000, 2000000), map().getMapCenter());
		shadowOf(app).clickMenuItem(app.iCenterView);
		assertEquals(new GeoPoint(3000000, 4000000), map().getMapCenter());
	}

	@Test
	public void menuStepAndTimeRegisterUpdatesAgain() {
		start();
		// Large Step asks for GPS updates at 1000 ms and 20 m; Long Time then re-registers both
		// providers at 10000 ms, replacing the 1000 ms GPS request.
		shadowOf(app).clickMenuItem(app.iLargeStep);
		assertTrue(requested(LocationManager.GPS_PROVIDER, 1000, 20f));
		shadowOf(app).clickMenuItem(app.iLongTime);
		assertTrue(requested(LocationManager.NETWORK_PROVIDER, 10000, 20f));
		assertFalse(requested(LocationManager.GPS_PROVIDER, 1000, 20f));
		// The menu marks update only after the main looper is idled.
		idle();
		assertTrue(menu(), menu().contains("Large Step 20.0 m *|Short Time 1000 msec |Long Time 10000 msec *"));

		// Small Step and Short Time bring GPS back to 1000 ms and 2 m, dropping the 10000 ms
		// request.
		shadowOf(app).clickMenuItem(app.iSmallStep);
		shadowOf(app).clickMenuItem(app.iShortTime);
		assertTrue(requested(LocationManager.GPS_PROVIDER, 1000, 2f));
		assertFalse(requested(LocationManager.GPS_PROVIDER, 10000, 20f));
	}

	@Test
	public void menuChoiceRefreshesMarksThroughReflect() {
		start();
		assertTrue(menu().contains("Map View *"));
		shadowOf(app).clickMenuItem(app.iSatellite);
		idle();
		assertTrue(menu(), menu().contains("Satellite *"));
		assertFalse(menu().contains("Map View *"));
	}

	@Test
	public void pauseStopsAndSavesResumeRestores() {
		start();
		// Pausing drops the listeners, the wake lock and every receiver, and saves the zoom, 1
		// from the map's default.
		controller.pause();
		assertFalse(listening());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(1, prefs().getInt("zoom", -1));

		// A zoom committed while paused is read on resume and is in place by the next fix.
		prefs().edit().putInt("zoom", 12).commit();
		controller.resume();
		assertTrue(listening());
		gpsFix(1, 2);
		assertEquals(12, map().getZoomLevel());
	}

	@Test
	public void filesRotateAfter5000RowsAndIdsRun() throws Exception {
		start();
		// After the launch row and these 5000 rows the newest file holds only its header, so a new
		// file has been opened; row ids carry on across files, so the next one is 5001.
		for (int i = 0; i < 5000; i++)
			phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
					TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals(1, cellRows().length);
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
				TelephonyManager.NETWORK_TYPE_HSPA);
		String[] rows = cellRows();
		assertEquals(2, rows.length);
		assertEquals("5001", rows[1].split(",")[0]);
	}

	// ---- the rules underneath ----

	@Test
	public void cdmaBaseStationOutOfRangeIsWrittenRaw() throws Exception {
		startCdma(129601, -259200);

		assertEquals("MCC+MNC 310:260 Example Net", line(6));
		String[] rows = cellRows();
		// For a CDMA phone the header names SID, NID, BID and the CDMA signal columns in place of
		// the GSM ones.
		assertTrue(rows[0].contains(",SID,NID,BID,Cdma_Lat,Cdma_Lon,s_dt,CDMA_dBm,CDMA_ECIO,"));
		assertEquals(rows[0].split(",").length, rows[1].split(",").length);
		assertEquals(Arrays.asList("129601", "-259200"), Arrays.asList(rows[1].split(",")).subList(7, 9));
	}

	@Test
	public void cellIdInHex() {
		// -1 shows as FFFF, 5 as 05 and 0x12345 (74565) as 12345, each change raising the count by
		// one.
		phone.setCellLocation(gsmCell(0, 1, -1));
		start();
		assertEquals("GSM 0:1:-1 (FFFF) (0)", line(1));
		phone.setCellLocation(gsmCell(0, 1, 5));
		idle();
		assertEquals("GSM 0:1:5 (05) (1)", line(1));
		phone.setCellLocation(gsmCell(0, 1, 0x12345));
		idle();
		assertEquals("GSM 0:1:74565 (12345) (2)", line(1));
	}

	@Test
	public void signalStrengthNeedsSevenFieldsAndLteTwelve() {
		start();
		phone.setSignalStrength(new DeviceSignalStrength("17 99 -95 -85 -110 -70 6 23 -98 -9 12"));
		idle();
		assertEquals("GSM ASU 17 BER 99", line(2));
		assertEquals("MCC+MNC 310:260 Example Net", line(6));

		phone.setSignalStrength(new DeviceSignalStrength("5 5 5 5 5 5"));
		idle();
		assertEquals("GSM ASU 17 BER 99", line(2));
		assertEquals("EvDo dBm -110 SNR 6 EcIo -7.0 UNKNOWN", line(3));
	}

	@Test
	public void batteryPercentageWithoutScale() {
		start();
		// With scale 0, level 30 shows as 30% and level 500 as 50%.
		broadcast(battery(30, 0));
		assertEquals("USB 30% 3.85 V 31.2 C Li-ion", line(7));
		broadcast(battery(500, 0));
		assertEquals("USB 50% 3.85 V 31.2 C Li-ion", line(7));
	}
}
