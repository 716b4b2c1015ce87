/*
 * Drives a home-screen widget that shows the player's game bar (name, score, hearts) and a list of
 * nearby checkins, reacting to broadcasts in onReceive. onUpdate checks for a SIM card and the
 * mock-location setting, starts location updates, then starts either WidgetGeolocService (logged
 * in and last search at most five minutes ago) or WidgetLoginService. A USER_LOGGED_IN broadcast
 * carrying a WidgetLoginService result code picks the next view, and a REFRESH_CHECKINS_DONE
 * broadcast attaches the list adapter. A row click arrives as CHECKIN_ACTION and either opens
 * WidgetPopUpActivity when several actions are enabled or starts the checkin, charge or mine
 * service and shows a progress view; ACTION_DONE refreshes the user and reruns onUpdate. Each
 * display method rebuilds the w_checkin layout with its own visibility set, the game bar and a
 * refresh button, and the static refreshTime set by updateChecks is what onUpdate compares
 * against.
 */
package com.pelrevex.battle.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BLog;
import com.pelrevex.battle.manager.BLocationManager;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BCheckinActionModel;
import com.pelrevex.battle.model.BCheckinModel;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Widget for Android, user's Game Bar and Checkin explorer
 */
public class BattleWidgetProvider extends AppWidgetProvider
        implements EasyPermissions.PermissionCallbacks
{
    //Action of a click on widget (Checkin, charge, mine)
    public static final String CHECKIN_ACTION       = "com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION";

    //List of actions available for a checkin (ex. Charge + Mine on same assets)
    public static final String ACTIONS              = "com.pelrevex.battle.widget.BattleWidgetProvider.ACTIONS";
    //A string defining a passed action
    public static final String ACTION_VALUE      = "com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_VALUE";
    //Checkin model
    public static final String CHECKIN_ACTION_MODEL= "com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_MODEL";
    //Checkin action type (checkin, charge, mine)
    public static final String CHECKIN_ACTION_TYPE = "com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_TYPE";
    //latitude
    public static final String LATITUDE             = "com.pelrevex.battle.widget.BattleWidgetProvider.LATITUDE";
    //longitude
    public static final String LONGITUDE            = "com.pelrevex.battle.widget.BattleWidgetProvider.LONGITUDE";
    //A checkin list (potential checkins in range)
    public static final String CHECKINS            = "com.pelrevex.battle.widget.BattleWidgetProvider.CHECKINS";
    //Status of the login (0: ok, 1: not connected, 2: no user)
    public static final String LOGIN_RESULT        = "com.pelrevex.battle.widget.BattleWidgetProvider.LOGIN_RESULT";

    //String value for intent with REFRESH_CHECKINS_DONE action
    public static final String REFRESH_CHECKINS_DONE = "com.pelrevex.battle.widget.BattleWidgetProvider.REFRESH_CHECKINS_DONE";

    //String value for intent with USER_LOGGED_IN action
    public static final String USER_LOGGED_IN    = "com.pelrevex.battle.widget.BattleWidgetProvider.USER_LOGGED_IN";

    //String value for intent with ACTION_CHOOSED action
    public static final String ACTION_CHOOSED = "com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_CHOOSED";

    //String value for intent with #ACTION_DONE action
    public static final String ACTION_DONE = "com.pelrevex.battle.widget.BattleWidgetProvider.ACTION_DONE";

    //Time of the last refresh
    private static long refreshTime = 0;
    //5min
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    //Random token to sync the listview with the update
    public static int randomNumber = new Random().nextInt();

    /***************************************************************************************
     ** Android Overrides
     **************************************************************************************/

    private BLocationManager locationMgr;

    // Called when the BroadcastReceiver is receiving an Intent broadcast.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The manager and ids are read once and shared by every branch below; the ids come from
        // the broadcast's extras, which each intent built in this class carries.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        // Final so the anonymous refresh listener in the ACTION_DONE branch can pass them on to
        // onUpdate.
        final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // Dispatch on the broadcast action; anything not matched here is left to the superclass
        // call at the end, which routes the standard widget broadcasts to callbacks such as
        // onUpdate.
        if(intent.getAction().equals(USER_LOGGED_IN))
        {
            BLog.w("WIDGET","Received user connected");
            // Falls back to 0 when the extra is missing; a code that matches none of the cases
            // leaves the widget as it is.
            int reason = intent.getIntExtra(BattleWidgetProvider.LOGIN_RESULT, 0);
            switch(reason)
            {
                //OK
                case WidgetLoginService.CONNECTED:
                    // The geolocation service gets the same widget ids, and the widget switches to
                    // the searching view while it works.
                    Intent i = new Intent(context, WidgetGeolocService.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
                    context.startService(i);
                    updateChecks(context, mgr, appWidgetIds);
                    break;
                //Not connected
                case WidgetLoginService.NOT_CONNECTED:
                    displayNotConnected(context, mgr, appWidgetIds);
                    break;
                //No user
                case WidgetLoginService.NO_LOGIN_INFO:
                    displayNoUser(context, mgr, appWidgetIds);
                    break;
            }
        }else if(intent.getAction().equals(REFRESH_CHECKINS_DONE))
        {
            //Load the Checkins to display
            displayCheckins(context, mgr, appWidgetIds, intent);
        }else if(intent.getAction().equals(CHECKIN_ACTION))
        {
            //Get the checkin selected
            BCheckinModel checkin = new Gson().fromJson(intent.getStringExtra(CHECKIN_ACTION_MODEL), BCheckinModel.class);

            // Only a non-null value opens the popup below; it stays null when the click goes
            // straight to a service.
            Intent popupActivity = null;

            // The template intent from displayCheckins does not set this, so it arrives with the
            // clicked row's fill-in intent; -1 when absent.
            int actionType = intent.getIntExtra(CHECKIN_ACTION_TYPE, -1);
            //Do we want to interact with a checkin ?
            switch(actionType) {
                //checkin
                case BCheckinRemoteViewsFactory.ACTION_TYPE_CHECKIN:
                    // With two or more enabled actions the user must pick one in the popup; with
                    // zero or one the whole intent, model JSON included, goes straight to the
                    // service, and the break inside the else leaves the switch so the popup code
                    // below is skipped.
                    ArrayList<BCheckinActionModel> enables = checkin.checksEnable();
                    //too many actions
                    if (enables.size() > 1)
                        popupActivity = new Intent(context, WidgetPopUpActivity.class);
                    //Only one action possible
                    else {
                        startActionServiceMaker(context, intent);
                        break;
                    }

                    // Each enabled action is sent as its own JSON string, in list order, under
                    // ACTIONS.
                    if (popupActivity != null)
                        popupActivity.putExtra(ACTIONS, exportActions(enables));
                    break;

                //charge
                case BCheckinRemoteViewsFactory.ACTION_TYPE_CHARGE:
                    // Same pattern as the checkin case, over the charges enabled on this checkin.
                    enables = checkin.chargesEnable();
                    //too many actions
                    if (enables.size() > 1)
                        popupActivity = new Intent(context, WidgetPopUpActivity.class);
                        //Only one action possible
                    else {
                        startActionServiceMaker(context, intent);
                        break;
                    }

                    if (popupActivity != null)
                        popupActivity.putExtra(ACTIONS, exportActions(enables));
                    break;

                //mine
                case BCheckinRemoteViewsFactory.ACTION_TYPE_MINE:
                    // Same pattern again, over the mines enabled on this checkin.
                    enables = checkin.minesEnable();
                    //too many actions
                    if (enables.size() > 1)
                        popupActivity = new Intent(context, WidgetPopUpActivity.class);
                        //Only one action possible
                    else {
                        startActionServiceMaker(context, intent);
                        break;
                    }

                    if (popupActivity != null)
                        popupActivity.putExtra(ACTIONS, exportActions(enables));

                    break;
            }

            // Copies position, the raw model JSON, widget ids and action type, which are what
            // startActionServiceMaker reads and forwards, so a chosen action can be dispatched
            // from the same data.
            if(popupActivity != null)
            {
                // -1 is the fallback when the click carried no position, and it is copied as is.
                popupActivity.putExtra(LATITUDE, intent.getDoubleExtra(LATITUDE, -1));
                popupActivity.putExtra(LONGITUDE, intent.getDoubleExtra(LONGITUDE, -1));
                popupActivity.putExtra(CHECKIN_ACTION_MODEL, intent.getStringExtra(CHECKIN_ACTION_MODEL));
                popupActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                popupActivity.putExtra(CHECKIN_ACTION_TYPE, actionType);

                // NEW_TASK is needed to start an activity from a receiver's context; NO_HISTORY
                // and EXCLUDE_FROM_RECENTS keep the popup out of the back stack and the recents
                // list once it is left.
                popupActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(popupActivity);
            }
        }else if(intent.getAction().equals(ACTION_CHOOSED))
        {
            // A chosen action is dispatched exactly like a single-action click, using the action
            // type and widget ids carried by this intent.
            startActionServiceMaker(context, intent);
        }else if(intent.getAction().equals(ACTION_DONE))
        {
            // Sent by the refresh button on every view built in this class; the user is reloaded
            // first so the game bar shows current score and lives.
            BLog.w("WIDGET", "Refreshing user's info");

            if(BUserManager.currentUser != null)
            {
                // onUpdate runs from the listener, so the widget redraws only after the refresh
                // reports done; without a current user it runs at once.
                BUserManager.currentUser.refresh(new BUserModel.BUserModelRefreshListener() {
                    @Override
                    public void onUserRefreshDone(BUserModel user) {
                        Log.w("WIDGET", "Refresh position");
                        // Qualified with the outer instance because this call sits inside the
                        // anonymous listener.
                        BattleWidgetProvider.this.onUpdate(context, mgr, appWidgetIds);
                    }
                });
            }else
                onUpdate(context, mgr, appWidgetIds);
        }

        // Called after the custom branches so standard widget broadcasts still reach onUpdate and
        // the other AppWidgetProvider callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Gates the widget in order: no SIM shows the no-SIM view, a mock_location setting other than
     * "0" shows the fake-location view, otherwise location starts and either the checkin search or
     * a fresh login begins. refreshTime is 0 until updateChecks first runs, so the first update in
     * a process takes the login branch.
     */
    @Override
    //called if update of list is asked
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        //Do we have a Sim card
        if(!BDeviceHelper.haveSimCard())
        {
            BLog.w("WIDGET", "No Sim card");

            //display no geolocation
            displayNoSim(context, appWidgetManager, appWidgetIds);

        }else if(!Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0"))
        {
            //Fake loca on device
            BLog.w("WIDGET", "Fake geoloc");
            displayFakeLoca(context, appWidgetManager, appWidgetIds);
        }else
        {
            BLog.w("WIDGET", "Start geoloc");
            // Location updates start before either service below is launched; the argument is
            // passed as is.
            BLocationManager.inst().start(70);

            // FIVE_MINUTES is 300000 ms: a second update 240000 ms after the last search reuses
            // the session, one at exactly 300000 ms still does, and one at 300001 ms goes through
            // login again.
            if (BNetwork.isLoggedIn() && System.currentTimeMillis() - refreshTime <= FIVE_MINUTES)
            {
                if(BNetwork.isLoggedIn())
                {
                    BLog.w("WIDGET", "Update checkins");
                    // Same start as the CONNECTED login case: the geolocation service gets all
                    // widget ids and the widget shows the searching view.
                    Intent i = new Intent(context, WidgetGeolocService.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
                    context.startService(i);
                    updateChecks(context, appWidgetManager, appWidgetIds);
                }
            }else
            {
                // Login runs in its own service; its result code is handled in the USER_LOGGED_IN
                // branch of onReceive.
                BLog.w("WIDGET", "Start login service");
                //Start connecting the player
                Intent i = new Intent(context, WidgetLoginService.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
                context.startService(i);

                // While login runs, every status view and the list are hidden, leaving the game
                // bar and the refresh button.
                hideAll(context, appWidgetManager, appWidgetIds);
            }

            // Reached only when both the SIM and mock-location checks pass.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /***************************************************************************************
     ** Utils
     **************************************************************************************/

    //Actions -> JSON strings
    private String[] exportActions(ArrayList<BCheckinActionModel> enables)
    {
        // One JSON string per enabled action in the same order; an empty list yields an empty
        // array.
        String[] result = new String[enables.size()];

        for(int i = 0; i < result.length; i++)
            result[i] = new Gson().toJson(enables.get(i));

        return result;
    }

    //Start service to make checkin, charge, mine
    private void startActionServiceMaker(Context context, Intent caller)
    {
        // Ids come from the caller so the in-progress view covers the same widgets that sent the
        // click.
        int[] appWidgetIds = caller.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        Intent i = null;
        // The action type picks which service class receives the request.
        int actionType = caller.getIntExtra(CHECKIN_ACTION_TYPE, -1);
        //Do we want to interact with a checkin ?
        switch(actionType) {
            //checkin
            case BCheckinRemoteViewsFactory.ACTION_TYPE_CHECKIN:
                i = new Intent(context, WidgetCheckinService.class);
                BLog.w("WIDGET", "Checkin button pressed");
                break;

            //charge
            case BCheckinRemoteViewsFactory.ACTION_TYPE_CHARGE:
                i = new Intent(context, WidgetChargeService.class);
                BLog.w("WIDGET", "Charge button pressed");
                break;

            //mine
            case BCheckinRemoteViewsFactory.ACTION_TYPE_MINE:
                i = new Intent(context, WidgetMineService.class);
                BLog.w("WIDGET", "Mine button pressed");
                break;
        }

        // putExtras copies every extra of the incoming intent, so the service gets the checkin
        // model JSON, position, widget ids and type without re-packing.
        i.putExtras(caller);
        context.startService(i);

        //Make new view "in progress"
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // The checking view is shown right after the service has been started.
        displayInProgress(context, mgr, appWidgetIds);
    }

    /***************************************************************************************
     ** view
     **************************************************************************************/

    private void updateChecks(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        BLog.w("WIDGET", "Display geoloc");

        // Puts every listed widget into the searching state with a fresh game bar and refresh
        // button.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "searching"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // Each status view is set explicitly because the new RemoteViews replaces the whole
            // widget, so the layout's own defaults would otherwise apply.
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);

            rv.setViewVisibility(R.id.searching, View.VISIBLE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            // The game bar is redrawn on each rebuild from BUserManager.currentUser.
            updatePlayer(rv);

            // The refresh broadcast is limited to this app's package and carries all ids, so
            // ACTION_DONE reruns onUpdate for every widget.
            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild reuses the same
            // PendingIntent and replaces its extras rather than creating another one.
            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }

        // Stamped after the loop, so the five-minute window checked in onUpdate starts when the
        // searching view was sent.
        refreshTime = System.currentTimeMillis();
    }

    /**
     * Sets pseudo, score and five hearts; with no current user nothing is set and the layout's
     * defaults stay. Heart n is lit when life is at least n, so life 3 lights hearts 1 to 3 and
     * dims 4 and 5; heart 5, when unlit, shows the buy image instead of the dim one if maxLife is
     * 4 or less.
     */
    private void updatePlayer(RemoteViews rv)
    {
        BUserModel user = BUserManager.currentUser;

        int lightH = R.drawable.heart;
        int darkH = R.drawable.heart_off;
        int buyH = R.drawable.heart_buy;

        if(user != null)
        {
            rv.setTextViewText(R.id.pseudo, user.username);
            // The score is formatted into the game_bar_score string resource.
            rv.setTextViewText(R.id.points, String.format(BApplication.getStr(R.string.game_bar_score), user.score));

            rv.setImageViewResource(R.id.life1, user.life > 0 ?  lightH: darkH);
            rv.setImageViewResource(R.id.life2, user.life > 1 ?  lightH: darkH);
            rv.setImageViewResource(R.id.life3, user.life > 2 ?  lightH: darkH);
            rv.setImageViewResource(R.id.life4, user.life > 3 ?  lightH: darkH);
            rv.setImageViewResource(R.id.life5, user.life > 4 ?  lightH: (user.maxLife > 4 ? darkH : buyH));
        }
    }

    //Checkins list
    private void displayCheckins(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Intent caller)
    {

        //Calculate a new random number to notify the whole widget list that there is a change
        randomNumber = new Random().nextInt();
        // A fresh token is stored first, then the list data of all widgets is flagged as changed
        // so their factories reload it.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);

        //Refresh
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Set up the intent for our List Adapter
            Intent intent = new Intent(context, BattleWidgetService.class);
            // Both the single id and the full id array go to the factory through this intent.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Intent equality ignores extras, so encoding the intent into its own data URI makes
            // each widget's adapter intent distinct; without it widgets would share one factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            //Construct widget
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // List and empty view are both set visible; setEmptyView below lets the host show the
            // empty view only when the adapter has no rows.
            rv.setViewVisibility(R.id.list, View.VISIBLE);
            rv.setViewVisibility(R.id.empty, View.VISIBLE);

            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            updatePlayer(rv);

            // The list's rows come from BattleWidgetService through this per-widget intent.
            rv.setRemoteAdapter(R.id.list, intent);
            rv.setEmptyView(R.id.list, R.id.empty);

            //Refresh button
            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            // Same refresh wiring as in updateChecks, so ACTION_DONE reaches every widget.
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            //Checkin action button
            Intent checkIntent = new Intent(context, BattleWidgetProvider.class);
            // Rows cannot carry their own PendingIntents, so this template broadcast back to the
            // provider is merged with the clicked row's fill-in intent; that is how CHECKIN_ACTION
            // receives the action type and model.
            checkIntent.setAction(BattleWidgetProvider.CHECKIN_ACTION);
            checkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The position comes from the REFRESH_CHECKINS_DONE broadcast, -1 if absent, and is
            // set once for every row of this widget.
            checkIntent.putExtra(BattleWidgetProvider.LATITUDE, caller.getDoubleExtra(BattleWidgetProvider.LATITUDE, -1));
            checkIntent.putExtra(BattleWidgetProvider.LONGITUDE, caller.getDoubleExtra(BattleWidgetProvider.LONGITUDE, -1));
            checkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // A per-widget data URI keeps the templates of different widgets apart for the same
            // reason as the adapter intent.
            checkIntent.setData(Uri.parse(checkIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent cpi = PendingIntent.getBroadcast(context, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Without this template, row fill-in intents would have no broadcast to merge into.
            rv.setPendingIntentTemplate(R.id.list, cpi);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //Widget is working
    private void displayInProgress(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Same rebuild as updateChecks but shows the checking view and leaves refreshTime
        // unchanged.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "checking"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.VISIBLE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            // The game bar stays visible while an action is in progress.
            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //Widget not connected
    private void displayNotConnected(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Shown for the NOT_CONNECTED login result; the refresh button is the way back into
        // onUpdate.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "not connected"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // Only nologin is made visible; everything else, list included, is hidden.
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.VISIBLE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //No battle user
    private void displayNoUser(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Shown for the NO_LOGIN_INFO login result.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "no user"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // Only noplayer is made visible.
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.VISIBLE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //Fake gps is activated
    private void displayFakeLoca(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Shown by onUpdate when the mock_location setting is not "0"; no location or login work
        // is started on that path.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "fakeloca"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // Only fakeloca is made visible.
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.VISIBLE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //No sim card
    private void displayNoSim(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Shown by onUpdate when no SIM card is detected; this check runs before any other.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            //Remove views and display "no sim"
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            // Only nosim is made visible.
            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.VISIBLE);

            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    //Empty view of widget
    private void hideAll(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        //Remove views and display "nothing"
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            // Every status view and the list are hidden; used by onUpdate while the login service
            // runs.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_checkin);

            rv.setViewVisibility(R.id.list, View.GONE);
            rv.setViewVisibility(R.id.empty, View.GONE);
            rv.setViewVisibility(R.id.searching, View.GONE);
            rv.setViewVisibility(R.id.checking, View.GONE);
            rv.setViewVisibility(R.id.nologin, View.GONE);
            rv.setViewVisibility(R.id.noplayer, View.GONE);
            rv.setViewVisibility(R.id.fakeloca, View.GONE);
            rv.setViewVisibility(R.id.nosim, View.GONE);

            updatePlayer(rv);

            Intent refreshIntent = new Intent(ACTION_DONE).setPackage(context.getPackageName());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 /* no requestCode */, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    /**
     * Starts location updates once permissions are granted, with the same argument onUpdate uses.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        BLocationManager.inst().start(70);
    }

    /**
     * Denial is ignored; the widget keeps its current view.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions is given this object as the receiver, so it answers through
        // onPermissionsGranted or onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
