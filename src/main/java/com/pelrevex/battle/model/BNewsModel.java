/*
 * Reads a news item from JSON in three independent parts: the text and image URL, the date, and
 * the nested comments object with its count and URL. One missing part leaves only its own fields
 * unset.
 */
package com.pelrevex.battle.model;

import com.pelrevex.battle.network.BNetwork;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class BNewsModel {
	public String message;
	public String image;
	public int comments;
	public DateTime date;
	public String commentsUrl;
	
	public BNewsModel(JSONObject json) {
		try {
			this.message = (String)json.get("msg");
			this.image = BNetwork.buildImageUrl((String)json.get("img"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The date must read as year-month-day, then 24-hour time, then a numeric zone offset.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
			this.date = formatter.parseDateTime((String)json.get("date"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject coms = json.getJSONObject("comments");
			this.comments = coms.getInt("count");
			this.commentsUrl = coms.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
