/*
 * Stand-in for Google Play services' MapView: a plain view holding a GoogleMap. It renders no map
 * tiles: it draws the map's polygons and markers (and the my-location dot) plainly over a flat
 * ground, fitted to the camera's area or, without one, to all the shapes; a tap on it clicks the
 * map at the point under the finger.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

/**
 * A view that shows a GoogleMap.
 */
public class MapView extends View {
	private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";

	private final GoogleMap map = new GoogleMap(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX, downY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes back the camera that onSaveInstanceState kept.
	 */
	public void onCreate(Bundle savedInstanceState) {
		double[] c = (savedInstanceState != null) ? savedInstanceState.getDoubleArray(CAMERA_KEY) : null;
		if (c != null)
			map.camera = new CameraUpdate(new LatLngBounds(new LatLng(c[0], c[1]), new LatLng(c[2], c[3])), (int) c[4]);
	}

	/**
	 * Nothing runs in the background to start: the stand-in loads no tiles.
	 */
	public void onResume() {
	}

	/**
	 * Nothing runs in the background to stop.
	 */
	public void onPause() {
	}

	/**
	 * Map callbacks not yet delivered are dropped.
	 */
	public void onDestroy() {
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Keeps the camera for onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		CameraUpdate cam = map.camera;
		if (cam != null)
			outState.putDoubleArray(CAMERA_KEY, new double[]{cam.bounds.southwest.latitude, cam.bounds.southwest.longitude,
					cam.bounds.northeast.latitude, cam.bounds.northeast.longitude, cam.padding});
	}

	/**
	 * The stand-in holds no tiles or caches: there is nothing to free.
	 */
	public void onLowMemory() {
	}

	/**
	 * The map is handed over on the main looper, after the callbacks asked for before.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffe8e4d8);
		double[] area = area();
		if (area == null)
			return;

		for (Polygon polygon : map.getPolygons()) {
			List<LatLng> points = polygon.getPoints();
			if (points.isEmpty())
				continue;
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				LatLng p = points.get(i);
				if (i == 0)
					path.moveTo(x(p, area), y(p, area));
				else
					path.lineTo(x(p, area), y(p, area));
			}
			path.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(polygon.getFillColor());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(polygon.getStrokeWidth());
			paint.setColor(polygon.getStrokeColor());
			canvas.drawPath(path, paint);
		}

		float radius = 6 * getResources().getDisplayMetrics().density;
		for (MarkerOptions marker : map.getMarkers()) {
			if (marker.getPosition() == null)
				continue;
			float mx = x(marker.getPosition(), area);
			float my = y(marker.getPosition(), area);
			Bitmap icon = (marker.getIcon() != null) ? marker.getIcon().getBitmap() : null;
			if (icon != null) {
				// The bottom middle of the picture stands on the point.
				canvas.drawBitmap(icon, mx - icon.getWidth() / 2f, my - icon.getHeight(), null);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xffd03030);
				canvas.drawCircle(mx, my, radius, paint);
			}
		}

		if (map.myLocationEnabled) {
			Location here = lastLocation();
			if (here != null) {
				LatLng p = new LatLng(here.getLatitude(), here.getLongitude());
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xff3070e0);
				canvas.drawCircle(x(p, area), y(p, area), radius, paint);
			}
		}
	}

	/**
	 * A tap clicks the map at the point under the finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				double[] area = area();
				if (area != null && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
					float left = padding(), top = padding();
					float width = getWidth() - 2 * padding(), height = getHeight() - 2 * padding();
					double lng = area[1] + (event.getX() - left) / width * (area[3] - area[1]);
					double lat = area[2] - (event.getY() - top) / height * (area[2] - area[0]);
					map.performMapClick(new LatLng(lat, lng));
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * South, west, north, east of what is shown: the camera's area, or else that of all the shapes
	 * (null when there is nothing to place).
	 */
	private double[] area() {
		double[] a;
		if (map.camera != null) {
			LatLngBounds b = map.camera.bounds;
			a = new double[]{b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude};
		} else {
			a = null;
			for (Polygon polygon : map.getPolygons())
				for (LatLng p : polygon.getPoints())
					a = extend(a, p);
			for (MarkerOptions marker : map.getMarkers())
				if (marker.getPosition() != null)
					a = extend(a, marker.getPosition());
			if (a == null)
				return null;
		}
		// A single point still gets a small area around it.
		if (a[2] - a[0] < 1e-6) {
			a[0] -= 0.001;
			a[2] += 0.001;
		}
		if (a[3] - a[1] < 1e-6) {
			a[1] -= 0.001;
			a[3] += 0.001;
		}
		return a;
	}

	private static double[] extend(double[] a, LatLng p) {
		if (a == null)
			return new double[]{p.latitude, p.longitude, p.latitude, p.longitude};
		a[0] = Math.min(a[0], p.latitude);
		a[1] = Math.min(a[1], p.longitude);
		a[2] = Math.max(a[2], p.latitude);
		a[3] = Math.max(a[3], p.longitude);
		return a;
	}

	private float padding() {
		return (map.camera != null) ? map.camera.padding : 0;
	}

	private float x(LatLng p, double[] area) {
		return padding() + (float) ((p.longitude - area[1]) / (area[3] - area[1])) * (getWidth() - 2 * padding());
	}

	private float y(LatLng p, double[] area) {
		return padding() + (float) ((area[2] - p.latitude) / (area[2] - area[0])) * (getHeight() - 2 * padding());
	}

	/**
	 * The newest fix the platform has, GPS first.
	 */
	private Location lastLocation() {
		LocationManager locMgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			Location gps = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return (gps != null) ? gps : locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
