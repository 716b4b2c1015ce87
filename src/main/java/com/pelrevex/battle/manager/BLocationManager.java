/*
 * Supplies device location from the fused provider in Google Play Services when it is available,
 * and from the platform LocationManager otherwise or after a failed connection. start checks the
 * fine-location permission before connecting or registering for updates, and stop tears them down.
 * Fixes from either listener class land in the shared location field. getLocation and
 * getCurrentLocation return that field when it is recent enough, and otherwise store a single
 * pending callback and can post a timeout. With Play Services, updates begin in high-accuracy mode
 * and drop to a low-power request after the first accepted fix.
 */
package com.pelrevex.battle.manager;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;

import pub.devrel.easypermissions.EasyPermissions;

public class BLocationManager {
    /**
     * Milliseconds, compared with differences between Location.getTime values.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int ONE_SECOND = 1000;
    private static final int TWO_SECONDS = ONE_SECOND * 2;
    private static final int FIVE_SECONDS = ONE_SECOND * 5;
    private static final int TEN_SECONDS = ONE_SECOND * 10;
    private static final int THIRTY_SECONDS = ONE_SECOND * 30;

    private static BLocationManager mgr = null;

    private boolean usePlayServices = false;
    private LocationManager locMgr;
    private BLocationListener locListener;
    /**
     * Accuracy limit in metres; a fix whose reported accuracy is larger than this is rejected.
     */
    private int accuracy = 70;
    /**
     * Only one caller can wait at a time; a later request replaces an earlier one.
     */
    private BLocationChangedListener listener;
    private boolean started = false;

    /**
     * Records a stop() that came while the client was still connecting, so onConnected disconnects
     * instead of requesting updates.
     */
    private boolean shouldDisconnect = false;
    /**
     * True while the high-accuracy request is active.
     */
    private boolean fastestRefreshMode = true;

    private Location location;
    /**
     * Bound to the Looper of the thread that constructs the singleton.
     */
    private Handler timeoutHandler = new Handler();

    public class BLocationListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location newLocation) {
            // The first accepted fix is stored but not reported because previous is null. Later
            // accepted fixes notify the listener, which stays registered.
            if (newLocation != null && isBetterLocation(newLocation, location)) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                Location previous = location;
                location = newLocation;
                if (listener != null && previous != null)
                    listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    ;

    public class BPlayLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location newLocation) {
            // On API 18 and above, fixes from a mock provider are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && newLocation.isFromMockProvider())
                return;
            // Only accuracy is checked here, with no comparison of age against the stored fix.
            if (newLocation.getAccuracy() <= accuracy) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                location = newLocation;
                if (listener != null) {
                    listener.onLocationChanged(location);
                    // Clearing the listener makes delivery one-shot, so each waiting request gets
                    // at most one callback.
                    listener = null;
                }
                // A disconnect deferred by stop() while connecting takes effect on the first fix
                // accepted after connecting.
                if (shouldDisconnect && googleApi.isConnected())
                    googleApi.disconnect();
                else if (fastestRefreshMode && googleApi.isConnected()) {
                    // The first accepted fix switches to low-power updates. Clearing the flag makes
                    // this happen once, until getCurrentLocation sets it again.
                    fastestRefreshMode = false;
                    // Requesting again with the same listener replaces the high-accuracy request
                    // with the low-power one.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, locRequest, playListener);
                }
            }
        }
    }

    ;

    //Google Play Services:
    private GoogleApiClient googleApi;
    private BPlayLocationListener playListener;
    private LocationRequest locRequest;
    private LocationRequest immediateRequest;

    private GoogleApiClient.ConnectionCallbacks locCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    public static int LOCATION_PERMISSION_REQUEST_CODE = 3000;

    /**
     * The backend is chosen once, when the singleton is built.
     */
    private BLocationManager() {
        //Get Google Play Services going:
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BApplication.sharedApplication);
        if (status == ConnectionResult.SUCCESS) {
            usePlayServices = true;

            playListener = new BPlayLocationListener();

            locRequest = LocationRequest.create();
            // Steady-state updates: low power, every 10 s, and no faster than every 5 s.
            locRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(TEN_SECONDS).setFastestInterval(FIVE_SECONDS);

            immediateRequest = LocationRequest.create();
            // Used right after connecting and by getCurrentLocation: high accuracy, every 2 s, and
            // no faster than every 1 s.
            immediateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(TWO_SECONDS).setFastestInterval(ONE_SECOND);

            locCallbacks =
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int cause) {

                            try {
                                // Errors from removing updates are swallowed, and the cached fix
                                // is dropped so a stale one is not returned after the suspension.
                                LocationServices.FusedLocationApi.removeLocationUpdates(googleApi, playListener);
                            } catch (Exception ex) {
                            }
                            location = null;
                            shouldDisconnect = false;
                        }

                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Updates can be requested only on a connected client, hence here
                            // rather than in startLocation. A stop() that came while connecting
                            // disconnects now.
                            if (shouldDisconnect)
                                googleApi.disconnect();
                            else
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, immediateRequest, playListener);
                        }
                    }
            ;

            // Switches to the platform manager, but nothing is requested from it until
            // startLocation runs again.
            connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    usePlayServices = false;
                    locMgr = (LocationManager) BApplication.sharedApplication.getSystemService(Context.LOCATION_SERVICE);
                    locListener = new BLocationListener();
                }
            };
            googleApi = new GoogleApiClient.Builder(BApplication.sharedApplication)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(locCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        } else {
            //Just stick with the standard location manager:
            locMgr = (LocationManager) BApplication.sharedApplication.getSystemService(Context.LOCATION_SERVICE);
            locListener = new BLocationListener();
        }
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static BLocationManager inst() {
        if (mgr == null)
            mgr = new BLocationManager();
        return mgr;
    }

    /**
     * The accuracy limit is stored before the permission check. Without permission this call only
     * asks for it, and updates are not started from here.
     */
    public void start(int accuracy) {
        this.accuracy = accuracy;
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(BApplication.sharedApplication, perms)) {
            startLocation();
        } else {
            EasyPermissions.requestPermissions(BApplication.getActivity(), BApplication.getStr(R.string.request_location_permission), LOCATION_PERMISSION_REQUEST_CODE, perms);
        }
    }

    private void startLocation() {
        if (usePlayServices) {
            if (!googleApi.isConnected() && !googleApi.isConnecting())
                googleApi.connect();
        } else {
            // Each enabled provider, network and GPS, is registered with zero minimum time and
            // distance. If neither is enabled, nothing is registered but started still becomes
            // true.
            String provider = LocationManager.NETWORK_PROVIDER;
            if (locMgr.isProviderEnabled(provider))
                locMgr.requestLocationUpdates(provider, 0, 0, locListener);
            provider = LocationManager.GPS_PROVIDER;
            if (locMgr.isProviderEnabled(provider))
                locMgr.requestLocationUpdates(provider, 0, 0, locListener);
        }
        if (shouldDisconnect)
            shouldDisconnect = false;

        started = true;
    }

    public void stop() {
        if (usePlayServices) {
            if (googleApi.isConnected())
                googleApi.disconnect();
            else
                shouldDisconnect = true;
        } else {
            // Only the platform path clears the cached fix on stop; the Play Services path keeps
            // it.
            locMgr.removeUpdates(locListener);
            location = null;
        }
        started = false;
    }

    public boolean isRunning() {
        return started;
    }

    public Location getLocation(BLocationChangedListener listener) {
        return getLocation(listener, 0);
    }

    /**
     * A fix under 30 s old is returned directly. For a fix 45 s old, a call with a listener
     * returns null and the answer comes later through the callback, while a call with a null
     * listener returns the 45 s old fix. The timeout is in milliseconds.
     */
    public Location getLocation(BLocationChangedListener listener, int timeout) {
        Location retval = null;

        if (location != null && lessThanThirtySeconds()) {
            retval = location;
        } else {

            // Notify caller when location is available
            if (listener != null) {
                // If there isn't a location, give them a callback time out notice if needed
                if (timeout > 0) {
                    timeoutHandler.postDelayed(timeoutRunnable, timeout);
                }
                this.listener = listener;
            }
            // Caller might be ok with not having any location if there's one already
            else if (location != null) {
                retval = location;
            }
        }
        return retval;
    }

    public Location getCurrentLocation(BLocationChangedListener listener) {
        return getCurrentLocation(listener, 0);
    }

    /**
     * Same contract as getLocation but with a 5-second freshness limit. When the fused client has
     * dropped to low power, it is switched back to high accuracy so a new fix arrives quickly.
     */
    public Location getCurrentLocation(BLocationChangedListener listener, int timeout) {
        Location retval = null;

        if (location != null && lessThanFiveSeconds()) {
            retval = location; //Got a good enough/recent location, get going.
        } else {

            if (listener != null) {
                // If there isn't a location, give them a callback time out notice if needed
                if (timeout > 0) {
                    timeoutHandler.postDelayed(timeoutRunnable, timeout);
                }
                this.listener = listener;

                if (googleApi != null && googleApi.isConnected() && !fastestRefreshMode) {
                    fastestRefreshMode = true;
                    // Updates are delivered on the main thread.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, immediateRequest, playListener, Looper.getMainLooper());
                }
            }
        }
        return retval;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean lessThanThirtySeconds() {
        boolean result = true;
        // On API 17 and above, the age comes from the elapsed-realtime clock, which wall-clock
        // changes do not affect. It is turned into microseconds and compared with 30 000 000, so a
        // fix taken 31 s ago counts as too old.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long currentTime = SystemClock.elapsedRealtimeNanos();
            long delta = (currentTime - location.getElapsedRealtimeNanos()) / 1000; //microseconds
            if (delta >= THIRTY_SECONDS * 1000)
                result = false;
        } else {
            // On older versions, the age is wall-clock milliseconds taken from the fix's
            // timestamp.
            long delta = System.currentTimeMillis() - location.getTime(); //milliseconds
            if (delta >= THIRTY_SECONDS)
                result = false;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean lessThanFiveSeconds() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long currentTime = SystemClock.elapsedRealtimeNanos();
            // Same measurement as lessThanThirtySeconds, with a limit of 5 000 000 µs.
            long delta = (currentTime - location.getElapsedRealtimeNanos()) / 1000; //microseconds
            if (delta >= FIVE_SECONDS * 1000)
                result = false;
        } else {
            long delta = System.currentTimeMillis() - location.getTime(); //milliseconds
            if (delta >= FIVE_SECONDS)
                result = false;
        }
        return result;
    }

    /**
     * The timeout fires only if a listener is still waiting. The Play path clears the listener
     * after delivery, and both paths cancel the timeout when they accept a fix.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationTimeout();
            }
        }
    };

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A fix more than two minutes newer wins no matter its accuracy. Inside that window, the
        // accuracy limit applies first. Example: stored fix accurate to 20 m, new fix to 50 m, 30
        // s newer, same provider, limit 70 m: it is not more accurate, but it is newer, 30 m worse
        // is within 200, and the provider matches, so it wins. With a 40 m limit it would be
        // rejected at the first check.
        boolean retval = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            retval = location != null;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                retval = true;
            } else if (isSignificantlyOlder) {
                retval = false; // If the new location is more than two minutes older, it must be worse
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (location.getAccuracy() > accuracy) { // Worse than the requested accuracy
                    retval = false;
                } else if (isMoreAccurate) {
                    retval = true;
                } else if (isNewer && !isLessAccurate) {
                    retval = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same, and a null never equals a named one.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
