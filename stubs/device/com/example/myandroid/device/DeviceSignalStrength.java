/*
 * Stand-in for the phone of the app's era on Robolectric's SDK 35: a SignalStrength that reports
 * itself as the older platforms did, "SignalStrength: " and then the space-separated fields
 * gsmAsu gsmBer cdmaDbm cdmaEcio evdoDbm evdoEcio evdoSnr lteSS lteRsrp lteRsrq lteRssnr lteCqi voiceType.
 */
package com.example.myandroid.device;

import android.telephony.SignalStrength;

public class DeviceSignalStrength extends SignalStrength {
	private final String fields;

	/** fields: the radio's values, space-separated, in the order above. */
	public DeviceSignalStrength(String fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		// Only this string carries the fields; inherited getters never read them.
		return "SignalStrength: " + fields;
	}
}
