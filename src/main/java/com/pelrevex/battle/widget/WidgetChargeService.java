/*
 * Sends a charge check-in for a widget tap and reports back by broadcast. onStartCommand passes
 * the widget ids and the launching intent to makeAction. makeAction rebuilds the check-in model
 * from its JSON extra, fills a form map with coordinates, place, id and an action type, and posts
 * it to URL_CHECKINS. Both network callbacks run done, which broadcasts ACTION_DONE to this
 * package with the same widget ids and stops the service. If the model is missing or the action
 * index is bad, the service stops without any broadcast.
 */
package com.pelrevex.battle.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrevex.battle.helpers.BLog;
import com.pelrevex.battle.model.BCheckinActionModel;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts a check-in with "charge" set to 1 for the widget. ACTION_DONE is broadcast when the
 * request ends, on success or failure, so the widget leaves its "checking" view.
 */
public class WidgetChargeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BLog.w("WIDGET", "Start charge service");
        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        makeAction(this, appWidgetIds, intent);
        // START_NOT_STICKY means that if the process is killed mid-request, the service is not
        // recreated, so the charge is not posted again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void makeAction(final Context context, final int[] appWidgetIds, Intent intent) {
        BLog.w("WIDGET", "Making charge action");
        // Gson returns null when the extra is absent, and the next check handles that.
        BCheckinModel model = new Gson().fromJson(
                intent.getStringExtra("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_MODEL"),
                BCheckinModel.class
        );
        if (model == null) {
            stopSelf();
            return;
        }
        HashMap<String, String> checkinInfo = new HashMap<>(2);
        // A missing extra becomes -1, so the server receives "-1.0"; a value such as 48.85 is sent
        // as "48.85".
        checkinInfo.put("latitude", "" + intent.getDoubleExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LATITUDE", -1));
        checkinInfo.put("longitude", "" + intent.getDoubleExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LONGITUDE", -1));
        checkinInfo.put("charge", "" + 1);
        // A model of type 1 sends an empty "place"; any other type sends "1".
        checkinInfo.put("place", model.type == 1 ? "" : "" + 1);
        checkinInfo.put("id", "" + model.id);
        // Only chargeable actions are candidates, and ACTION_VALUE is read as an index into this
        // list.
        ArrayList<BCheckinActionModel> actions = model.chargesEnable();
        if (!intent.hasExtra("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE")) {
            BLog.w("WIDGET", "No actions found in extras => searching for default");
            // Default action is the first one with an amount below 1
            for (BCheckinActionModel action : actions) {
                // If no action has an amount below 1, "type" is never put and the post goes out
                // without it.
                if (action.amount < 1) {
                    checkinInfo.put("type", "" + action.type);
                    break;
                }
            }
        }
        else {
            BLog.w("WIDGET", "Action found in extras");
            int actionIndex = intent.getIntExtra("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE", 0);
            // An index outside the list, for example 3 with three actions, ends the service
            // without posting or broadcasting ACTION_DONE.
            if (actionIndex < 0 || actionIndex >= actions.size()) {
                stopSelf();
                return;
            }
            checkinInfo.put("type", "" + actions.get(actionIndex).type);
        }
        new BJsonRequest(Request.Method.POST, BNetwork.URL_CHECKINS, checkinInfo, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                BLog.w("WIDGET", "Charge done");
                done();
            }

            /** Tells the widget that the request ended, so it leaves its "checking" view. */
            private void done() {
                Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_DONE");
                intent.putExtra("appWidgetIds", appWidgetIds);
                // The broadcast is limited to this package, so only this app's receivers get the
                // widget ids.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                // Stopping after the broadcast ends the service on both outcomes.
                WidgetChargeService.this.stopSelf();
            }

            @Override
            public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject errorModel) {
                BLog.w("WIDGET", "Charge failed");
                done();
            }
        }).execute();
    }
}
