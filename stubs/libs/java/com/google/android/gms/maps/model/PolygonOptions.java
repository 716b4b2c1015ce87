/*
 * Stand-in for Google Play services' maps PolygonOptions: the outline and colours of a polygon.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A polygon to add to the map.
 */
public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int strokeColor = 0xff000000;
	private float strokeWidth = 10;
	private int fillColor = 0x00000000;

	/**
	 * Adds vertices to the outline, in order.
	 */
	public PolygonOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	/** ARGB colour of the outline. */
	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/** Width of the outline, in screen pixels. */
	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	/** ARGB colour of the inside. */
	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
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
