/*
 * Stand-in for Google Play services' ConnectionResult: the outcome code of a check or a connection.
 * Only the success code is used by the app.
 */
package com.google.android.gms.common;

/**
 * Result of a Play services check or connection.
 */
public class ConnectionResult {
	/** Play services are there and the connection is made. */
	public static final int SUCCESS = 0;
}
