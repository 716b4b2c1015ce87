/*
 * Stand-in for Google Play services' OnMapReadyCallback: receives the GoogleMap of a MapView once
 * it can be used.
 */
package com.google.android.gms.maps;

/**
 * Receives a ready map.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
