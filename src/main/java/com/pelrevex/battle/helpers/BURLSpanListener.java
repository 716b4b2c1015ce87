package com.pelrevex.battle.helpers;

/**
 * Receives the game links of a BURLSpan, with the names already decoded.
 */
public interface BURLSpanListener {
	public void onDistrictClicked(String name);

	public void onUserClicked(String name);

	/**
	 * @param name "name" or "name/grade"
	 */
	public void onMedalClicked(String name);
}
