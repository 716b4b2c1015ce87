/*
 * Parses one condition of a medal in three separate tries: the base fields, then optional place
 * data (district, pictogram URL, position), then an optional map polygon. A missing part therefore
 * stays null or zero. For a place condition, loadImage fetches the pictogram, stores the scaled
 * bitmap and then tells the listener. toMarker uses that bitmap as the marker icon once it exists
 * and the default icon before.
 */
package com.pelrevex.battle.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.network.BNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMedalConditionModel {
	public static interface BMedalConditionModelListener {
		public void onIconLoaded(BMedalConditionModel model);
	}

	public int visits;
	public String name;
	public String description;
	public String image;
	public int color;
	
	public String district = null;
	public String picto;
	public double latitude;
	public double longitude;
	
	private BMedalConditionModelListener listener;
	private Bitmap loadedBitmap;
	
	public PolygonOptions shape;
	
	public BMedalConditionModel(JSONObject json, BMedalConditionModelListener listener) {
		this.listener = listener;
		try {
			this.name = json.getString("name");
			this.description = json.getString("description");
			this.image = BNetwork.buildImageUrl(json.getString("image"));
			this.visits = json.getInt("visits");
			this.color = Color.parseColor("#"+json.get("color"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Failures here are silent; a condition without place data keeps district null, and
		// BMedalModel uses that to treat it as a shape rather than a place.
		try {
			this.district = json.getString("district");
			this.picto = BNetwork.buildImageUrl(json.getString("picto"));
			this.latitude = Double.parseDouble(json.getString("latitude"));
			this.longitude = Double.parseDouble(json.getString("longitude"));
		} catch (Exception e) {
		}
		
		try {
			// Builds a black one-pixel outline filled with the map colour, then adds the points in
			// order; if one point fails, the shape keeps the points before it.
			JSONObject map = json.getJSONObject("map");
			int color = Color.parseColor("#"+map.getString("color"));
			this.shape = new PolygonOptions().strokeColor(0xFF000000).strokeWidth(1).fillColor(color);
			
			JSONArray pts = map.getJSONArray("points");
			for (int i = 0; i < pts.length(); ++i) {
				JSONObject o = pts.getJSONObject(i);
				this.shape.add(new LatLng(Double.parseDouble(o.getString("latitude")), Double.parseDouble(o.getString("longitude"))));
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * The listener is called only after loadedBitmap is set, so toMarker called from onIconLoaded
	 * already gets the icon.
	 */
	public void loadImage() {
		try {
			new Thread() {
				@Override
				public void run() {
					UrlImageViewHelper.loadUrlDrawable(BApplication.sharedApplication, picto, UrlImageViewHelper.CACHE_DURATION_THREE_DAYS, new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView, Bitmap loadedDrawable, String url, boolean loadedFromCache) {
							DisplayMetrics metric = BApplication.sharedApplication.getResources().getDisplayMetrics();
							// The density is cut to an int before multiplying, so 1.5 keeps the
							// size while 2.0 or 2.75 doubles it; for example, 24×24 becomes 48×48.
							if (metric.scaledDensity > 1.0) {
								loadedBitmap = Bitmap.createScaledBitmap(loadedDrawable, (int)metric.scaledDensity * loadedDrawable.getWidth(), (int)metric.scaledDensity * loadedDrawable.getHeight(), false);
							}
							else {
								loadedBitmap = loadedDrawable;
							}
							
							listener.onIconLoaded(BMedalConditionModel.this);
						}
					});
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public MarkerOptions toMarker() {
		return loadedBitmap != null
			? new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(name).icon(BitmapDescriptorFactory.fromBitmap(loadedBitmap))
			: new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(name);
	}
}
