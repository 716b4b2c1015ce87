/*
 * Stand-in for Google Play services' maps CameraUpdate: a change of what the map shows (here an
 * area, with a padding in pixels).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, applied by GoogleMap.moveCamera.
 */
public final class CameraUpdate {
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
