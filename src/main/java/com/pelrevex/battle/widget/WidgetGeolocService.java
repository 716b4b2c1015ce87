/*
 * Finds the device location, fetches the check-in places allowed there and hands them to the
 * widget. onStartCommand stores the widget ids and asks BLocationManager for a current location.
 * When it gets one, it calls onLocationChanged at once, which records the location, stops the
 * manager and calls refreshChecks. refreshChecks sends a GET to URL_CHECKINS with the coordinates
 * in the path. It then replaces the static BCheckinRemoteViewsFactory.checks list, the state
 * shared with the widget's view factory, and broadcasts REFRESH_CHECKINS_DONE.
 */
package com.pelrevex.battle.widget;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelrevex.battle.manager.BLocationChangedListener;
import com.pelrevex.battle.manager.BLocationManager;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.network.BJsonArrayRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetGeolocService extends Service implements BLocationChangedListener {

    /**
     * Set in onStartCommand and read later by the response callbacks, which run after that call
     * has returned.
     */
    private int[] appWidgetIds;
    /**
     * The latest fix; refreshChecks reads its coordinates for the URL and for the success
     * broadcast.
     */
    private Location location;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        // When this returns null, nothing more happens here, and the service stays started until
        // onLocationChanged is called.
        location = BLocationManager.inst().getCurrentLocation(this);
        if (location != null) {
            onLocationChanged(location);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.w("WIDGET", "Location found");
        // The passed-in fix replaces the field so refreshChecks uses the newest one.
        this.location = location;
        Log.w("WIDGET", "Stop geoloc");
        BLocationManager manager = BLocationManager.inst();
        // inst() is checked for null before stop, and the fetch runs either way.
        if (manager != null) {
            manager.stop();
        }
        refreshChecks();
    }

    @Override
    public void onLocationTimeout() {

    }

    private void refreshChecks() {
        // With no location, the shared list is emptied and the service stops without broadcasting.
        if (location == null) {
            Log.w("WIDGET", "Location null => big problem should never append");
            BCheckinRemoteViewsFactory.checks.clear();
            stopSelf();
            return;
        }
        Log.w("WIDGET", "Search allowed actions");
        // The coordinates go in the path: latitude 48.85 and longitude 2.35 give URL_CHECKINS +
        // "48.85/2.35/".
        new BJsonArrayRequest(Request.Method.GET, BNetwork.URL_CHECKINS + location.getLatitude() + "/" + location.getLongitude() + "/", null, new BRequest.BAListener<JSONArray>() {
            @Override
            public void onResponse(BRequest<JSONArray> request, JSONArray response) {
                Log.w("WIDGET", "Actions found");
                // The list is cleared before refilling, so entries from an earlier fetch are not
                // mixed with these.
                BCheckinRemoteViewsFactory.checks.clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject model = response.getJSONObject(i);
                        BCheckinRemoteViewsFactory.checks.add(new BCheckinModel(model));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The broadcast is sent only after the list is filled, so the receiver reads the
                // new checks; the search coordinates are added to it.
                Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.REFRESH_CHECKINS_DONE");
                intent.putExtra("appWidgetIds", appWidgetIds);
                intent.putExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LATITUDE", location.getLatitude());
                intent.putExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LONGITUDE", location.getLongitude());
                intent.setPackage(WidgetGeolocService.this.getPackageName());
                WidgetGeolocService.this.sendBroadcast(intent);
                WidgetGeolocService.this.stopSelf();
            }

            @Override
            public void onErrorResponse(BRequest<JSONArray> request, VolleyError error, JSONArray errorModel) {
                Log.w("WIDGET", "Checkin error");
                // On error the list is emptied rather than left with results from an earlier
                // fetch, and the widget shows it instead of staying on "searching".
                BCheckinRemoteViewsFactory.checks.clear();
                // Unlike the success broadcast, this one carries no coordinates.
                Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.REFRESH_CHECKINS_DONE");
                intent.putExtra("appWidgetIds", appWidgetIds);
                intent.setPackage(WidgetGeolocService.this.getPackageName());
                WidgetGeolocService.this.sendBroadcast(intent);
                WidgetGeolocService.this.stopSelf();
            }
        }).execute();
    }
}
