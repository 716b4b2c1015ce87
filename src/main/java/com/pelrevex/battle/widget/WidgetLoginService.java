/*
 * Logs the widget in with stored credentials and reports the outcome. makeLogin looks for
 * "keyLogin" in the shared preferences. If it is there, it calls BNetwork.login with the stored
 * login and password; if not, it answers at once. Each path broadcasts USER_LOGGED_IN to this
 * package with the widget ids and a LOGIN_RESULT of CONNECTED, NOT_CONNECTED or NO_LOGIN_INFO,
 * then stops the service.
 */
package com.pelrevex.battle.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import fr.evtetra.android.tools.DVSharedPrefs;

import org.json.JSONObject;

public class WidgetLoginService extends Service {

    /**
     * These are the values of the LOGIN_RESULT extra, which receivers compare against these
     * constants.
     */
    public static final int CONNECTED = 0;
    public static final int NOT_CONNECTED = 1;
    public static final int NO_LOGIN_INFO = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        makeLogin(this, appWidgetIds);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void makeLogin(final Context context, final int[] appWidgetIds) {
        Log.w("WIDGET", "Must login");
        // Only "keyLogin" decides the branch; "keyPass" is read without a check of its own.
        if (DVSharedPrefs.sharedInstance().contains("keyLogin")) {
            Log.w("WIDGET", "Login attempt");
            String login = DVSharedPrefs.sharedInstance().getString("keyLogin");
            String pass = DVSharedPrefs.sharedInstance().getString("keyPass");
            BNetwork.login(context, login, pass, new BRequest.BAListener<JSONObject>() {

                @Override
                public void onResponse(BRequest<JSONObject> request, JSONObject response) {
                    Log.w("WIDGET", "Login succed");
                    // The user is stored in the static BUserManager.currentUser before the
                    // broadcast, so receivers of USER_LOGGED_IN can already read it.
                    BUserManager.currentUser = new BUserModel(response);
                    Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.USER_LOGGED_IN");
                    intent.putExtra("appWidgetIds", appWidgetIds);
                    intent.putExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LOGIN_RESULT", CONNECTED);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    WidgetLoginService.this.stopSelf();
                }

                @Override
                public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject errorModel) {
                    // Any login failure maps to NOT_CONNECTED, and no error details are passed on.
                    Log.w("WIDGET", "Login failed");
                    Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.USER_LOGGED_IN");
                    intent.putExtra("appWidgetIds", appWidgetIds);
                    intent.putExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LOGIN_RESULT", NOT_CONNECTED);
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                    WidgetLoginService.this.stopSelf();
                }
            });
        }
        else {
            Log.w("WIDGET", "No identifiers to login");
            // With no saved login, no request is made and the result is broadcast before
            // onStartCommand returns.
            Intent intent = new Intent("com.pelrevex.battle.widget.BattleWidgetProvider.USER_LOGGED_IN");
            intent.putExtra("appWidgetIds", appWidgetIds);
            intent.putExtra("com.pelrevex.battle.widget.BattleWidgetProvider.LOGIN_RESULT", NO_LOGIN_INFO);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            // The service stops here because no callback will run to stop it.
            stopSelf();
        }
    }
}
