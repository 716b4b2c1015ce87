/*
 * Stand-in for Google Play services' LocationRequest: what a listener asks of the fused location
 * provider. The priority chooses the platform providers the fixes come from.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Priority and rates of a location request.
 */
public class LocationRequest {
	/** The most precise fixes: GPS and network. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	/** Coarse fixes at little cost: network only. */
	public static final int PRIORITY_LOW_POWER = 104;

	private int priority = PRIORITY_HIGH_ACCURACY;
	private long interval;
	private long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * The wished time between fixes, in ms. The stand-in hands every fix on as it comes.
	 */
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * The shortest time between fixes, in ms. The stand-in hands every fix on as it comes.
	 */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/**
	 * The platform providers that serve this priority.
	 */
	List<String> providers() {
		List<String> providers = new ArrayList<String>();
		if (priority == PRIORITY_HIGH_ACCURACY)
			providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);
		return providers;
	}
}
