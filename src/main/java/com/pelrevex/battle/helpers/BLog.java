package com.pelrevex.battle.helpers;

import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public class BLog {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
