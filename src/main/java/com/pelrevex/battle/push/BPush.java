package com.pelrevex.battle.push;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.helpers.BLog;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;
import com.pelrevex.battle.network.BStringRequest;

import fr.evtetra.android.tools.DVSharedPrefs;

import java.util.HashMap;

/**
 * Push set-up at application start. BSplashActivity registers with GCM and stores the id;
 * BGcmListenerService makes its own notification channel. This hands the stored id to the game
 * server once per id, for the stored login.
 */
public class BPush {

	/**
	 * The registration id that URL_PUSH_REGISTRATION last accepted.
	 */
	private static final String SENT_REGISTRATION_KEY = "push_registration_sent";

	public static void init(Context context) {
		final String regid = DVSharedPrefs.sharedInstance().getString("registration_id", "");
		// Nothing is sent before the first registration, twice for one id, or without a login.
		// BNetwork is only reached once an id is stored: its static fields read the resources.
		if (TextUtils.isEmpty(regid)
				|| regid.equals(DVSharedPrefs.sharedInstance().getString(SENT_REGISTRATION_KEY, ""))
				|| !BNetwork.isLoggedIn()) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("token", regid);
		params.put("os", "2");
		new BStringRequest(Request.Method.POST, BNetwork.URL_PUSH_REGISTRATION, params, new BRequest.BAListener<String>() {

			@Override
			public void onResponse(BRequest<String> request, String response) {
				DVSharedPrefs.sharedInstance().putString(SENT_REGISTRATION_KEY, regid);
			}

			@Override
			public void onErrorResponse(BRequest<String> request, VolleyError error, String response) {
				// Left unmarked, so the next start sends it again.
				BLog.w("BPush", "Push registration failed: " + error);
			}
		}).execute();
	}
}
