/*
 * Reads a named map place with an image URL and coordinates from JSON and turns it into a map
 * marker. loadImage fetches the image on a new thread, scales it to the screen density, stores it
 * and calls the listener. toMarker uses the stored bitmap as the icon once loaded and the default
 * marker icon until then.
 */
package com.pelrevex.battle.model;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.network.BNetwork;

import org.json.JSONObject;

public class BPlaceModel {
	public static interface BPlaceModelListener {
		public void onIconLoaded(BPlaceModel model);
	}

	public String name;
	public String image;
	public double latitude;
	public double longitude;
	
	private BPlaceModelListener listener;
	private Bitmap loadedBitmap;
	
	public BPlaceModel(JSONObject json, BPlaceModelListener listener) {
		this.listener = listener;
		try {
			this.name = json.getString("name");
			this.image = BNetwork.buildImageUrl(json.getString("image"));
			// Coordinates arrive as strings and are parsed, so one failure leaves this field and
			// the later ones at their defaults.
			this.latitude = Double.parseDouble(json.getString("latitude"));
			this.longitude = Double.parseDouble(json.getString("longitude"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadImage() {
		new Thread() {
			@Override
			public void run() {
				UrlImageViewHelper.loadUrlDrawable(BApplication.sharedApplication, image, UrlImageViewHelper.CACHE_DURATION_THREE_DAYS, new UrlImageViewCallback() {
					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedDrawable, String url, boolean loadedFromCache) {
						DisplayMetrics metric = BApplication.sharedApplication.getResources().getDisplayMetrics();
						// The density is truncated to an int before multiplying, so 1.5 keeps the
						// size and 3.0 triples it; for example, 20×20 becomes 60×60.
						if (metric.scaledDensity > 1.0) {
							loadedBitmap = Bitmap.createScaledBitmap(loadedDrawable, (int)metric.scaledDensity * loadedDrawable.getWidth(), (int)metric.scaledDensity * loadedDrawable.getHeight(), false);
						}
						else {
							loadedBitmap = loadedDrawable;
						}
						
						// Called after loadedBitmap is set, so toMarker called from the listener
						// already has the icon.
						listener.onIconLoaded(BPlaceModel.this);
					}
				});
			}
		}.start();
	}
	
	public MarkerOptions toMarker() {
		return loadedBitmap != null
				? new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(name).icon(BitmapDescriptorFactory.fromBitmap(loadedBitmap))
				: new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(name);
	}
}
