/*
 * Stand-in for Google Play services' FusedLocationProviderApi: hands location requests on to
 * android.location.LocationManager (GPS and network providers, as the request's priority says) and
 * the fixes back to the LocationListener, so the platform's fixes (Robolectric's
 * ShadowLocationManager under tests) reach the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates for the listeners of connected clients.
 */
public class FusedLocationProviderApi {

	/** Per client, the platform listener that hands the fixes on to each listener. */
	private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> requests =
			new HashMap<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>();

	FusedLocationProviderApi() {
	}

	/**
	 * Fixes are delivered on the calling thread's looper.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		requestLocationUpdates(client, request, listener, Looper.myLooper());
	}

	/**
	 * A new request for a listener replaces its earlier one. The client must be connected.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		removeLocationUpdates(client, listener);

		android.location.LocationListener handOn = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		LocationManager locMgr = locationManager(client);
		for (String provider : request.providers()) {
			// A disabled provider is still registered: its fixes come once it is enabled.
			if (locMgr.getAllProviders().contains(provider))
				locMgr.requestLocationUpdates(provider, 0, 0, handOn, looper);
		}

		Map<LocationListener, android.location.LocationListener> listeners = requests.get(client);
		if (listeners == null) {
			listeners = new HashMap<LocationListener, android.location.LocationListener>();
			requests.put(client, listeners);
		}
		listeners.put(listener, handOn);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Map<LocationListener, android.location.LocationListener> listeners = requests.get(client);
		if (listeners == null)
			return;
		android.location.LocationListener handOn = listeners.remove(listener);
		if (handOn != null)
			locationManager(client).removeUpdates(handOn);
		if (listeners.isEmpty())
			requests.remove(client);
	}

	/**
	 * Drops every request of a client (it disconnected).
	 */
	void removeAll(GoogleApiClient client) {
		Map<LocationListener, android.location.LocationListener> listeners = requests.remove(client);
		if (listeners == null)
			return;
		LocationManager locMgr = locationManager(client);
		for (android.location.LocationListener handOn : listeners.values())
			locMgr.removeUpdates(handOn);
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
