/*
 * Stand-in for Google Play services' location LocationListener: receives the fixes of the fused
 * location provider (here handed on from android.location.LocationManager).
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location fixes.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
