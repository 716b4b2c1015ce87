/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: answers as a device that has Play
 * services, since these stand-ins are the Play services of this machine.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks that Play services can be used.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-ins are always present, so the answer is SUCCESS.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * No code that the stand-in reports can be fixed by the user (it reports only SUCCESS).
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * A plain dialog that names the error; there is nothing to install, so it has no resolution.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Les services Google Play ne sont pas disponibles (erreur " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
