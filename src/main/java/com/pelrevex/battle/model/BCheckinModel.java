/*
 * Parses a check-in place from JSON, including three groups of actions (mines, charges, checks),
 * each stored as a list of BCheckinActionModel built from the keys of a nested object. The three
 * groups are handled the same way. A can-method tells whether any action in the group is enabled.
 * A cost method gives the cost of the first enabled action without an amount. An Enable method
 * returns the enabled actions as a new list.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import com.pelrevex.battle.network.BNetwork;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class BCheckinModel {
	public int id;
	public String name;
	public String description;
	public String image;
	public int type;
	public int visits;
	public int color;
	// Only set when type == 2
	public String district = null;
	
	public ArrayList<BCheckinActionModel> mines = new ArrayList<BCheckinActionModel>();
	public ArrayList<BCheckinActionModel> charges = new ArrayList<BCheckinActionModel>();
	public ArrayList<BCheckinActionModel> checks = new ArrayList<BCheckinActionModel>();
	
	public boolean folded = true;
	
	public BCheckinModel(JSONObject json) {
		// One try covers everything, so a failure at any key, such as a missing "checks" object,
		// skips all later steps, district included.
		try {
			this.id = json.getInt("id");
			this.name = json.getString("name");
			this.description = json.getString("description");
			this.image = BNetwork.buildImageUrl(json.getString("image"));
			this.type = json.getInt("type");
			this.visits = json.getInt("visits");
			// get returns the raw JSON value, which is concatenated into the colour string, so any
			// value that prints as a hex colour is accepted.
			this.color = Color.parseColor("#"+json.get("color"));
			
			this.parseSubpartInList(this.mines, json.getJSONObject("mines"));
			this.parseSubpartInList(this.charges, json.getJSONObject("charges"));
			this.parseSubpartInList(this.checks, json.getJSONObject("checks"));
			
			if (this.type == 2) {
				this.district = json.getString("district");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each key of obj becomes an action name, with its value as that action's JSON; an entry that
	 * is not an object is skipped and the rest still load.
	 */
	private void parseSubpartInList(ArrayList<BCheckinActionModel> list, JSONObject obj) {
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject value = (JSONObject)obj.get(key);
				list.add(new BCheckinActionModel(key, value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean canMine() {
		for (BCheckinActionModel action : this.mines) {
			if (action.enable) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only enabled actions with a negative amount count; parsing sets -1 when no amount is given.
	 * For example, enabled actions {amount 3, cost 10} and {amount -1, cost 5} give 5, and no
	 * match gives 0.
	 */
	public int mineCost() {
		for (BCheckinActionModel action : this.mines) {
			if (action.enable && (action.amount < 0)) {
				return action.cost;
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns a fresh list, so changing it leaves mines untouched.
	 */
	public ArrayList<BCheckinActionModel> minesEnable() {
		ArrayList<BCheckinActionModel> result = new ArrayList<BCheckinActionModel>();
		for (BCheckinActionModel action : this.mines) {
			if (action.enable) {
				result.add(action);
			}
		}
		
		return result;
	}
	
	public boolean canCharge() {
		for (BCheckinActionModel action : this.charges) {
			if (action.enable) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same rule as mineCost, applied to charges.
	 */
	public int chargeCost() {
		for (BCheckinActionModel action : this.charges) {
			if (action.enable && (action.amount < 0)) {
				return action.cost;
			}
		}
		
		return 0;
	}
	
	public ArrayList<BCheckinActionModel> chargesEnable() {
		ArrayList<BCheckinActionModel> result = new ArrayList<BCheckinActionModel>();
		for (BCheckinActionModel action : this.charges) {
			if (action.enable) {
				result.add(action);
			}
		}
		
		return result;
	}
	
	public boolean canCheck() {
		for (BCheckinActionModel action : this.checks) {
			if (action.enable) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same rule as mineCost, applied to checks.
	 */
	public int checkCost() {
		for (BCheckinActionModel action : this.checks) {
			if (action.enable && (action.amount < 0)) {
				return action.cost;
			}
		}
		
		return 0;
	}
	
	public ArrayList<BCheckinActionModel> checksEnable() {
		ArrayList<BCheckinActionModel> result = new ArrayList<BCheckinActionModel>();
		for (BCheckinActionModel action : this.checks) {
			if (action.enable) {
				result.add(action);
			}
		}
		
		return result;
	}
}
