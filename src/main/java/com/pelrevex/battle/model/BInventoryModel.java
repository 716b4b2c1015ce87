/*
 * Reads an inventory item from JSON: its name, full image URL and the amount held.
 */
package com.pelrevex.battle.model;

import com.pelrevex.battle.network.BNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class BInventoryModel {
	public String name = "";
	public int amount;
	public String image;
	
	public BInventoryModel(JSONObject json) {
		// A failure stops the block, so name stays "" rather than null and the later fields stay
		// unset.
		try {
			name = json.getString("name");
			image = BNetwork.buildImageUrl(json.getString("image"));
			amount = json.getInt("amount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
