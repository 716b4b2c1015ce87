/*
 * Holds a medal and its conditions, and loads the pictograms of conditions that have a district
 * strictly one at a time. loadImages starts the first load, and each onIconLoaded starts the next
 * until none remain, then calls onImagesLoaded. exportPlaces turns those conditions into map
 * markers, and exportShapes returns the polygons of conditions without a district.
 */
package com.pelrevex.battle.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pelrevex.battle.network.BNetwork;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMedalModel implements BMedalConditionModel.BMedalConditionModelListener {
	public static interface BMedalModelListener {
		public void onImagesLoaded();
	}
	
	public int level;
	public String name;
	public String description;
	public String imageUrl;
	public String imageUrlHighRes;
	public ArrayList<BMedalConditionModel> conditions = new ArrayList<BMedalConditionModel>();
	
	public BMedalModelListener listener;
	private int loadImageIndex;
	
	public BMedalModel(JSONObject json) {
		try {
			this.name = json.getString("name");
			this.description = json.getString("description");
			this.imageUrl = BNetwork.buildImageUrl(json.getString("image"));
			this.level = json.getInt("level");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to the existing list, so calling this twice duplicates conditions; a bad entry stops
	 * the loop but keeps those before it.
	 */
	public void updateConditions(JSONArray conditions) {
		try {
			for (int i = 0; i < conditions.length(); ++i) {
				this.conditions.add(new BMedalConditionModel(conditions.getJSONObject(i), this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * loadImageIndex ends just past the started condition, so onIconLoaded resumes from there. For
	 * [no district, A, no district, B], A loads first, then B, then onImagesLoaded is called. With
	 * no district at all, nothing loads and no callback follows.
	 */
	public void loadImages(BMedalModelListener listener) {
		this.listener = listener;
		this.loadImageIndex = 0;
		while (this.loadImageIndex < this.conditions.size()) {
			BMedalConditionModel condition = this.conditions.get(this.loadImageIndex++);
			if (!TextUtils.isEmpty(condition.district)) {
				condition.loadImage();
				break;
			}
		}
	}
	
	@Override
	public void onIconLoaded(BMedalConditionModel model) {
		while (this.loadImageIndex < this.conditions.size()) {
			BMedalConditionModel condition = this.conditions.get(this.loadImageIndex++);
			if (!TextUtils.isEmpty(condition.district)) {
				condition.loadImage();
				return;
			}
		}
		
		if (this.listener != null) {
			this.listener.onImagesLoaded();
		}
	}
	
	public ArrayList<MarkerOptions> exportPlaces() {
		ArrayList<MarkerOptions> res = new ArrayList<MarkerOptions>();
		for (BMedalConditionModel condition : this.conditions) {
			if (!TextUtils.isEmpty(condition.district)) {
				res.add(condition.toMarker());
			}
		}
		
		return res;
	}
	
	public ArrayList<PolygonOptions> exportShapes() {
		ArrayList<PolygonOptions> res = new ArrayList<PolygonOptions>();
		for (BMedalConditionModel condition : this.conditions) {
			// This is the opposite test to exportPlaces, so each condition lands in exactly one of
			// the two lists.
			if (TextUtils.isEmpty(condition.district)) {
				res.add(condition.shape);
			}
		}
		
		return res;
	}
}
