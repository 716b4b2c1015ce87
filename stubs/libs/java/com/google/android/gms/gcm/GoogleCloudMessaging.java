/*
 * Stand-in for Google Play services' GoogleCloudMessaging: registers the app for push messages.
 * There is no push server here: the registration id is made on the device, derived from the
 * device id, the app and the sender, so the same device, app and sender always get the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Push registration.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * Returns the registration id of this device and app for the sender (hex SHA-256 of device
	 * id, package and sender). A device without an ANDROID_ID uses an id drawn once and kept in
	 * the app's preferences.
	 */
	public String register(String senderId) throws IOException {
		if (TextUtils.isEmpty(senderId))
			throw new IOException("INVALID_SENDER");
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(deviceId)) {
			SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
			deviceId = prefs.getString("device_id", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				prefs.edit().putString("device_id", deviceId).commit();
			}
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] digest = sha.digest((deviceId + "|" + context.getPackageName() + "|" + senderId).getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			for (byte b : digest)
				id.append(String.format("%02x", b));
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
