/*
 * Reads one camp's ranking row from JSON; the "FF" prefix makes the camp colour opaque.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import com.pelrevex.battle.network.BNetwork;

import org.json.JSONObject;

public class BRankingCampModel {
	public String name;
	public long players;
	public String imageUrl;
	public int color;
	public long score = 0;
	public int position;
	public float percentage;
	public float ponderation;
	
	public BRankingCampModel(JSONObject json) {
		// Failures are silent and stop at the first bad key, so score stays 0 and later fields
		// keep their defaults.
		try {
			this.name = json.getString("name");
			this.color = Color.parseColor("#FF"+json.getString("color"));
			this.imageUrl = BNetwork.buildImageUrl(json.getString("image"));
			this.players = json.getLong("players");
			this.score = json.getLong("score");
			// position is read as a long and then cast to int.
			this.position = (int)json.getLong("position");
			this.percentage = (float)json.getDouble("percentage");
			this.ponderation = (float)json.getDouble("ponderation");
		} catch (Exception e) {
		}
	}
}
