/*
 * Builds a camp chat message from separate values or from JSON. The image path becomes a full URL
 * through BNetwork, the camp hex becomes an Android colour int, the timestamp becomes a Joda
 * DateTime, and HTML entities in the text become plain characters. Only the JSON constructor
 * catches its failures.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import com.pelrevex.battle.network.BNetwork;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class BCampMessageModel {
	public int id;
	public String username;
	public String imageUrl;
	public int color;
	public DateTime date;
	public String message;
	public boolean delete;
	
	/**
	 * Nothing is caught here, so a colour hex or date that fails to parse throws out to the
	 * caller.
	 */
	public BCampMessageModel(int id, String username, String imageUrl, String color, String date, String message, boolean delete) {
		this.id = id;
		this.username = username;
		this.imageUrl = BNetwork.buildImageUrl(imageUrl);
		this.color = Color.parseColor("#"+color);
		// Dates must read as year-month-day, then 24-hour time, then a numeric zone offset such as
		// +0100.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
		this.date = formatter.parseDateTime(date);
		this.message = StringEscapeUtils.unescapeHtml4(message);
		this.delete = delete;
	}
	
	public BCampMessageModel(JSONObject json) {
		// The fields are read in order inside one try, so a missing or bad key leaves that field
		// and every later one at its default.
		try {
			this.id = json.getInt("id");
			this.username = json.getString("username");
			this.imageUrl = BNetwork.buildImageUrl(json.getString("image"));
			this.color = Color.parseColor("#"+json.getString("camp"));
			this.message = StringEscapeUtils.unescapeHtml4(json.getString("message"));
			this.delete = (json.getInt("delete") == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The date is parsed on its own, so a bad or missing date leaves date null without losing
		// the fields above.
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
			this.date = formatter.parseDateTime(json.getString("date"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
