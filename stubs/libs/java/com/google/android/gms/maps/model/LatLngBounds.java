/*
 * Stand-in for Google Play services' maps LatLngBounds: the area between a south-west and a
 * north-east corner.
 */
package com.google.android.gms.maps.model;

/**
 * A rectangle in latitude and longitude.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
