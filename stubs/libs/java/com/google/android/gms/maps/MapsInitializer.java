/*
 * Stand-in for Google Play services' MapsInitializer: readies the maps classes before use. The
 * stand-in's maps need nothing loaded, so it only answers that all is ready.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Readies the maps classes.
 */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
