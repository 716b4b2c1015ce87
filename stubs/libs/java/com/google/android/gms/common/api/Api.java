/*
 * Stand-in for Google Play services' Api: a service that a GoogleApiClient is built with
 * (LocationServices.API here).
 */
package com.google.android.gms.common.api;

/**
 * A service reached through a GoogleApiClient.
 */
public class Api {

	/**
	 * Called when a client built with this service disconnects: the service drops what it holds
	 * for that client.
	 */
	protected void onDisconnect(GoogleApiClient client) {
	}
}
