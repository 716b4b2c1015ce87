/*
 * Sends a mine action for a widget tap and reports back by broadcast. makeAction rebuilds the
 * check-in model from its JSON extra, picks an action type from the model's mine actions, and
 * posts only latitude, longitude and type to URL_MINES. Both network callbacks run done, which
 * broadcasts ACTION_DONE with the widget ids and stops the service. A missing model or an
 * out-of-range index stops the service without any broadcast.
 */
package com.pelrevex.battle.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelrevex.battle.model.BCheckinActionModel;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts a mine action to URL_MINES. ACTION_DONE is broadcast when the request ends, on success
 * or failure, so the widget leaves its "checking" view.
 */
public class WidgetMineService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("WIDGET", "Start mine service");
        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        makeAction(this, appWidgetIds, intent);
        // START_NOT_STICKY means that if the process is killed mid-request, the service is not
        // recreated and the mine is not posted again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void makeAction(final Context context, final int[] appWidgetIds, Intent intent) {
        Log.w("WIDGET", "Making mine action");
        // A missing extra makes Gson return null, which the next check handles.
        BCheckinModel model = new Gson().fromJson(
                intent.getStringExtra("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_MODEL"),
                BCheckinModel.class
        );
        if (model == null) {
            stopSelf();
            return;
        }
        HashMap<String, String> checkinInfo = new HashMap<>(2);
        // An absent extra is sent as "-1.0"; a present one, such as 48.85, is sent as "48.85".
        checkinInfo.put("latitude", "" + intent.getDoubleExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LATITUDE", -1));
        checkinInfo.put("longitude", "" + intent.getDoubleExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LONGITUDE", -1));
        // Unlike the check-in posts, no charge, place or id is added; ACTION_VALUE indexes this
        // list of mine actions.
        ArrayList<BCheckinActionModel> actions = model.minesEnable();
        if (!intent.hasExtra("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE")) {
            Log.w("WIDGET", "No actions found in extras => searching for default");
            // Default action is the first one with an amount below 1
            for (BCheckinActionModel action : actions) {
                // With no action below an amount of 1, no "type" is put and the post is sent
                // without it.
                if (action.amount < 1) {
                    checkinInfo.put("type", "" + action.type);
                    break;
                }
            }
        }
        else {
            Log.w("WIDGET", "Action found in extras");
            int actionIndex = intent.getIntExtra("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE", 0);
            // An index such as 5 with two mine actions stops the service with no request and no
            // ACTION_DONE.
            if (actionIndex < 0 || actionIndex >= actions.size()) {
                stopSelf();
                return;
            }
            checkinInfo.put("type", "" + actions.get(actionIndex).type);
        }
        new BJsonRequest(Request.Method.POST, BNetwork.URL_MINES, checkinInfo, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                Log.w("WIDGET", "Mine done");
                done();
            }

            /** Tells the widget that the request ended, so it leaves its "checking" view. */
            private void done() {
                Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_DONE");
                intent.putExtra("appWidgetIds", appWidgetIds);
                // The broadcast is limited to this package, so only this app's receivers get it.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                // The service is stopped after the broadcast, on both success and failure.
                WidgetMineService.this.stopSelf();
            }

            @Override
            public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject errorModel) {
                Log.w("WIDGET", "Mine failed");
                done();
            }
        }).execute();
    }
}
