package com.pelrevex.battle.helpers;

import com.pelrevex.battle.model.BProductModel;

/**
 * Usage tracking: screens shown, social pages opened, load times and purchases. No analytics
 * service is linked, so each event is recorded in the log under the "BTracking" tag.
 */
public class BTracking {

	private static final String TAG = "BTracking";

	public static void trackScreen(String screenName) {
		BLog.i(TAG, "screen " + screenName);
	}

	public static void trackSocial(String network, String action) {
		BLog.i(TAG, "social " + network + ": " + action);
	}

	/**
	 * @param time the load time in nanoseconds (BFragment.getTime() - startTime), logged in ms
	 */
	public static void trackRefresh(String category, String label, long time) {
		BLog.i(TAG, "refresh " + category + " [" + label + "] " + (time / 1000000) + " ms");
	}

	/**
	 * product is null when the purchased sku is no longer in the market list.
	 */
	public static void trackProduct(BProductModel product, String orderId) {
		String sku = product != null ? product.sku : null;
		BLog.i(TAG, "purchase " + sku + " order " + orderId);
	}
}
