/*
 * Stand-in for Google Play services' maps MarkerOptions: where a marker stands, its title and
 * picture.
 */
package com.google.android.gms.maps.model;

/**
 * A marker to add to the map.
 */
public final class MarkerOptions {
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Null for the default marker.
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
