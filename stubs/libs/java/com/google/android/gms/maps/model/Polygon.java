/*
 * Stand-in for Google Play services' maps Polygon: a polygon shown on the map, as
 * GoogleMap.addPolygon made it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on the map.
 */
public final class Polygon {
	private final List<LatLng> points;
	private final int strokeColor;
	private final float strokeWidth;
	private final int fillColor;

	/**
	 * Made by GoogleMap.addPolygon from the options at that time.
	 */
	public Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		strokeColor = options.getStrokeColor();
		strokeWidth = options.getStrokeWidth();
		fillColor = options.getFillColor();
	}

	/**
	 * The vertices of the outline.
	 */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}
}
