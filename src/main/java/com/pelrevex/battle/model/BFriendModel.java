/*
 * Reads a friend entry from JSON with each key in its own try. A missing key only leaves its own
 * field at its initial value; for example, maxLife stays 4 and life stays 0.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class BFriendModel {
	public String username;
	public String avatar;
	public boolean friend = false;
	public int life = 0;
	public int maxLife = 4;
	public int color;
	public boolean remove = false;
	public boolean add = false;
	public boolean accept = false;
	public boolean delete = false;
	
	public BFriendModel(JSONObject json) {
		try {
			username = (String)json.get("username");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			avatar = (String)json.get("picture");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// These optional flags default to false, and their absence is not logged.
			friend = json.getBoolean("confirmed");
		} catch (Exception e) {
		}
		try {
			maxLife = (Integer)json.get("maxLife");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			life = (Integer)json.get("life");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The "FF" prefix makes the colour fully opaque, so a six-digit camp hex such as
			// 3366CC becomes #FF3366CC.
			color = Color.parseColor("#FF"+json.getString("camp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			add = json.getBoolean("add");
		} catch (Exception e) {
		}
		try {
			remove = json.getBoolean("remove");
		} catch (Exception e) {
		}
		try {
			accept = json.getBoolean("accept");
		} catch (Exception e) {
		}
		try {
			delete = json.getBoolean("delete");
		} catch (Exception e) {
		}
	}
}
