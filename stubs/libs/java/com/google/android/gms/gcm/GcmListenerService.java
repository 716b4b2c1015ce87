/*
 * Stand-in for Google Play services' GcmListenerService: the service that receives push messages.
 * A push sender hands a message over by starting the service with the message's data as the
 * intent's extras ("from" names the sender); the service passes them to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages.
 */
public abstract class GcmListenerService extends Service {

	/**
	 * Called for each message, with its data (the extras without "from").
	 */
	public abstract void onMessageReceived(String from, Bundle data);

	/**
	 * Each start carrying extras is one message; it is handled at once, then the service stops
	 * unless newer messages have come.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Bundle data = new Bundle(intent.getExtras());
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Messages come by start, not by binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
