/*
 * Reads a push message from an Android Bundle of strings. It maps the page value to an in-app Page
 * and the collapse key to a notification id.
 */
package com.pelrevex.battle.model;

import android.os.Bundle;
import android.text.TextUtils;

public class BPushModel {	
	public enum Page {
		NONE,
		COMMENTS,
		CAMPS,
		FRIENDS
	}

	public String url;
	public String page;
	public String message;
	public int style;
	public int foregroundStyle;
	private String collapseKey;
	
	public BPushModel(Bundle bundle) {
		this.url = bundle.getString("url");
		this.page = bundle.getString("page");
		this.message = bundle.getString("text");
		String tmp = bundle.getString("style");
		// Style values are parsed only when present and otherwise stay 0; a non-numeric string
		// throws NumberFormatException.
		if (!TextUtils.isEmpty(tmp)) {
			this.style = Integer.parseInt(tmp);
		}
		tmp = bundle.getString("style_foreground");
		if (!TextUtils.isEmpty(tmp)) {
			this.foregroundStyle = Integer.parseInt(tmp);
		}
		this.collapseKey = bundle.getString("collapse_key");
	}

	/**
	 * The value for comments is the singular "comment"; an empty page or any other value gives
	 * NONE.
	 */
	public Page getPage() {
		if (!TextUtils.isEmpty(this.page)) {
			if (this.page.equals("camps")) {
				return Page.CAMPS;
			}
			else if (this.page.equals("friends")) {
				return Page.FRIENDS;
			}
			else if (this.page.equals("comment")) {
				return Page.COMMENTS;
			}
		}
		
		return Page.NONE;
	}
	
	/**
	 * Each known collapse key gets its own id from 1 to 5, so notifications of one kind share an
	 * id; unknown keys give 0.
	 */
	public int getNotificationId() {
		return this.collapseKey.equals("BattleFriendship") ? 1 
				: this.collapseKey.equals("BattleMine") ? 2
				: this.collapseKey.equals("BattleCapture") ? 3
				: this.collapseKey.equals("BattleCamp") ? 4
				: this.collapseKey.equals("BattleComment") ? 5
				: 0;
	}
}
