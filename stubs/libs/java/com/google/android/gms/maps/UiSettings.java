/*
 * Stand-in for Google Play services' maps UiSettings: which controls the map shows. The stand-in
 * draws neither the toolbar nor the my-location button; it keeps the choices.
 */
package com.google.android.gms.maps;

/**
 * The map's controls.
 */
public final class UiSettings {
	private boolean mapToolbarEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
