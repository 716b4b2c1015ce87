package com.pelrevex.battle.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;

/**
 * Device checks: SIM, GPS, mock locations, and the device id sent to the server.
 */
public class BDeviceHelper {

	/**
	 * True when a SIM card is in the phone, locked or not. Uses the application context, so it
	 * may be called from any thread, the widget included.
	 */
	public static boolean haveSimCard() {
		TelephonyManager tm = (TelephonyManager) BApplication.sharedApplication.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getSimState();
		return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	/**
	 * True when the GPS provider is enabled. Otherwise a dialog offers the location settings and
	 * false is returned; the caller checks again on its next resume.
	 */
	public static boolean checkGPSEnabled(final Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		new AlertDialog.Builder(activity)
				.setMessage(R.string.gps_disabled_message)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		return false;
	}

	/**
	 * The device's ANDROID_ID, sent to the server as "udid".
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when the "mock_location" secure setting is set to anything but "0".
	 */
	public static boolean isFakeLocationActive() {
		String mock = Settings.Secure.getString(BApplication.sharedApplication.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		return mock != null && !"0".equals(mock);
	}
}
