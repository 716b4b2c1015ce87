/*
 * Callback for BLocationManager results: a fix that has arrived, or a timeout that expired before
 * any fix.
 */
package com.pelrevex.battle.manager;

import android.location.Location;

public interface BLocationChangedListener {
    void onLocationChanged(Location location);
    void onLocationTimeout();
}
