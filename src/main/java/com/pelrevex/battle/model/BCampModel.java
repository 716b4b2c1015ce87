package com.pelrevex.battle.model;

/**
 * A camp of the account creation form, from URL_CAMPS_LIST.
 */
public class BCampModel {
	public int id;
	public String name;
	/**
	 * Full URL (BNetwork.buildImageUrl) of the camp's crest.
	 */
	public String imageUrl;

	public BCampModel(int id, String name, String imageUrl) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
	}
}
