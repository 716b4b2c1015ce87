/*
 * Stand-in for Google Play services' GoogleMap: the map of a MapView. It renders no map: it keeps
 * the polygons and markers added and the camera, its MapView draws them plainly, and a click on
 * the map (a tap on the view, or performMapClick) reaches the map-click listener.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes and camera of one map.
 */
public final class GoogleMap {

	/**
	 * Told where the map was clicked.
	 */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMapClickListener mapClickListener;
	boolean myLocationEnabled = false;
	private boolean buildingsEnabled = false;
	/** The area shown, or null to show all the shapes. */
	CameraUpdate camera;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		view.invalidate();
		return polygon;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		view.invalidate();
	}

	/**
	 * Removes every polygon and marker.
	 */
	public void clear() {
		polygons.clear();
		markers.clear();
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		if (update == null)
			throw new NullPointerException("moveCamera needs a CameraUpdate");
		camera = update;
		view.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/**
	 * The my-location layer needs a location permission, as on a device.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		Context context = view.getContext();
		if (enabled
				&& context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		myLocationEnabled = enabled;
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The polygons on the map, oldest first (for tests and drawing).
	 */
	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	/**
	 * The markers on the map, oldest first (for tests and drawing).
	 */
	public List<MarkerOptions> getMarkers() {
		return new ArrayList<MarkerOptions>(markers);
	}

	/**
	 * Clicks the map at a point: the map-click listener, if any, is told.
	 */
	public void performMapClick(LatLng point) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}
}
