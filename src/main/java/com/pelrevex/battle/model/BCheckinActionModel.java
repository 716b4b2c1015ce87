/*
 * Holds one action option of a check-in, read from JSON under the given name; an amount of -1
 * marks an action whose JSON has no amount.
 */
package com.pelrevex.battle.model;

import org.json.JSONObject;

public class BCheckinActionModel {
	public String name;
	public boolean enable;
	public int amount;
	public int type;
	public int cost;
	
	public BCheckinActionModel(String name, JSONObject json) {
		this.name = name;
		
		try {
			// The casts need a JSON boolean and integers, so a wrong type or a missing key ends
			// the block and leaves later fields at their defaults.
			this.enable = (Boolean)json.get("enable");
			if (json.has("amount")) {
				this.amount = (Integer)json.get("amount");
			}
			else {
				this.amount = -1;
			}
			this.type = (Integer)json.get("type");
			this.cost = (Integer)json.get("cost");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getText() {
		// Without an amount this shows just the name; otherwise the amount held follows, e.g.
		// "Drill (5)".
		if (amount == -1) {
			return name;
		}
		else {
			return String.format("%s (%d)", name, amount);
		}
	}
}
