/*
 * Builds a user comment from separate values or from JSON. The image path becomes a full URL
 * through BNetwork, the camp hex a colour int, the date a Joda DateTime, and HTML entities in the
 * message plain text. Only the JSON constructor catches parse failures.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import com.pelrevex.battle.network.BNetwork;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class BCommentModel {
	public int id;
	public String username;
	public String imageUrl;
	public int color;
	public DateTime date;
	public String message;
	public boolean delete;
	
	/**
	 * Nothing here is caught, so a bad colour hex or date throws to the caller.
	 */
	public BCommentModel(int id, String username, String imageUrl, String color, String date, String message, boolean delete) {
		this.id = id;
		this.username = username;
		this.imageUrl = BNetwork.buildImageUrl(imageUrl);
		this.color = Color.parseColor("#"+color);
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
		this.date = formatter.parseDateTime(date);
		this.message = StringEscapeUtils.unescapeHtml4(message);
		this.delete = delete;
	}
	
	public BCommentModel(JSONObject json) {
		// A missing or malformed key ends this block, leaving that field and those after it at
		// their defaults.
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
		
		// Kept in its own try, so a bad date leaves date null but keeps the fields above.
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
			this.date = formatter.parseDateTime(json.getString("date"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
