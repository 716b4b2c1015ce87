/*
 * Stand-in for Google Play services' LocationServices: the location service a GoogleApiClient is
 * built with, and its fused location provider (which hands on to android.location.LocationManager).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Entry points of the location service.
 */
public class LocationServices {

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	/**
	 * A client's location requests end when it disconnects.
	 */
	public static final Api API = new Api() {
		@Override
		protected void onDisconnect(GoogleApiClient client) {
			FusedLocationApi.removeAll(client);
		}
	};

	private LocationServices() {
	}
}

