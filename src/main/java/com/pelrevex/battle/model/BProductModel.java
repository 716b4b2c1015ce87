/*
 * Reads a store product from JSON: its SKU, full image URL and type. Name, description, price and
 * priceMicro are not read here and keep their initial values.
 */
package com.pelrevex.battle.model;

import com.pelrevex.battle.network.BNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class BProductModel {
	public enum Type {
		CONSUMMABLE,
		NON_CONSUMMABLE;
		
		/**
		 * Maps 1 to CONSUMMABLE and 2 to NON_CONSUMMABLE; any other number gives null.
		 */
		public static Type fromInteger(int x) {
		    Type type = null;
		    switch(x) {
		    case 1:
		        type = CONSUMMABLE;
		        break;
		    case 2:
		        type = NON_CONSUMMABLE;
		        break;
		    }
		    
		    return type;
		}
	}
	public String name = "";
	public int priceMicro;
	public String description = "";
	public String price = "";
	public String image;
	public Type type;
	public String sku;
	
	public BProductModel(JSONObject json) {
		try {
			sku = json.getString("id");
			image = BNetwork.buildImageUrl(json.getString("img"));
			type = Type.fromInteger(json.getInt("type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
