/*
 * Stand-in for Google Play services' maps BitmapDescriptor: the picture of a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker's picture.
 */
public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The picture the map draws for the marker.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
