/*
 * The start: runs CellTracker under Robolectric as Android does (create, start, resume), on a
 * GSM phone with a SIM, prints the seven status lines and the files it wrote, then pauses and
 * destroys it. Run it with: mvn test -Dtest=CellTrackerLaunch
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.example.myandroid.device.DeviceSignalStrength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerLaunch {

	@Test
	public void launch() throws Exception {
		// Robolectric's application; the shadows taken from its system services below hold the
		// state the activity reads once built.
		Context context = RuntimeEnvironment.getApplication();

		// the phone: a GSM radio on a cell, with a SIM, its signal and its battery
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// A GSM phone whose SIM and network are both MCC 310, MNC 260, on HSPA, in cell LAC 4321,
		// CID 56789 with PSC 117; it is set before the activity is built so the first status lines
		// come from it.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setSimOperator("310260");
		phone.setSimOperatorName("Example SIM");
		phone.setNetworkOperator("310260");
		phone.setNetworkOperatorName("Example Net");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4321, 56789);
		cell.setPsc(117);
		phone.setCellLocation(cell);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		// Sticky, so the battery state stays on record and a receiver registered later for
		// ACTION_BATTERY_CHANGED gets it at once.
		context.sendStickyBroadcast(battery);

		// Runs the lifecycle in the platform's order, create, start, resume, then makes the window
		// visible.
		ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class)
				.create().start().resume().visible();
		CellTracker app = controller.get();

		// the radio's signal and a GPS fix
		phone.setSignalStrength(new DeviceSignalStrength("17 99 -120 -160 -120 -1 -1 -1 -1 -1 -1 -1 gsm|lte"));
		// simulateLocation hands this fix to the listeners the activity registered while resuming.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.422005);
		fix.setLongitude(-122.084095);
		fix.setAltitude(12);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs what is queued on the main looper, so the signal and the fix reach the activity
		// before the lines are printed.
		shadowOf(Looper.getMainLooper()).idle();

		int[] lines = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
				R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7};
		// Each line is printed as the view holds it, trailing spinner characters included.
		for (int i = 0; i < lines.length; i++)
			System.out.println("line " + (i + 1) + ": " + ((TextView) app.findViewById(lines[i])).getText());

		// The folder under external storage where the activity writes its cell and GPS files; each
		// file is printed whole after a == header.
		File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
		for (File file : dir.listFiles()) {
			System.out.println("== " + file);
			System.out.print(new String(Files.readAllBytes(file.toPath())));
		}

		// Finishes the lifecycle so pause, stop and destroy run too, in that order.
		controller.pause().stop().destroy();
	}
}
