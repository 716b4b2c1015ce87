package com.pelrevex.battle.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BLog;
import com.pelrevex.battle.model.BCheckinModel;

import java.util.ArrayList;

/**
 * The ListView Remote Views Factory handles populating the list view items
 * with the checkin data and their action buttons.
 */
public class BCheckinRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Values stored under CHECKIN_ACTION_TYPE in each button's fill-in intent, telling the
     * receiver which action was tapped.
     */
    public static final int ACTION_TYPE_CHECKIN	= 0;
    public static final int ACTION_TYPE_CHARGE	= 1;
    public static final int ACTION_TYPE_MINE	= 2;

    // Widget context instance.
    private Context mContext;

    // Stores the list of checkins shown in the widget.
    public static ArrayList<BCheckinModel> checks = new ArrayList<BCheckinModel>();

    // Stores the current widget id.
    private int mAppWidgetId;
    /**
     * Null when the intent carries no EXTRA_APPWIDGET_IDS; it is passed on as-is in every fill-in
     * intent.
     */
    private int[] appWidgetIds;

    /**
     * Initialize the widget context.
     */
    public BCheckinRemoteViewsFactory (Context context, Intent intent) {

        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id.
        mAppWidgetId = intent.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        appWidgetIds = intent.getIntArrayExtra (AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }

    @Override
    public void onCreate() { }

    /**
     * Notification of the data changed
     */
    @Override
    public void onDataSetChanged() {
        // Only logs. The list reflects whatever has been placed in the static checks field by the
        // time the widget refreshes.
        BLog.w("WIDGET", "BCheckinRemoteViewsFactory::onDataSetChanged()");
    }

    @Override
    public void onDestroy () { }

    /**
     * @return the number of checkins in the data list
     */
    @Override
    public int getCount() {
        // Reads the static list shared by every factory instance.
        return checks.size();
    }

    /**
     * Initialize the list item with imageview and textviews.
     */
    @Override
    public RemoteViews getViewAt (final int position) {

        final BCheckinModel m = checks.get (position);

        final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.v_widget_checkin_item);

        rv.setTextViewText (R.id.name, m.name);
        rv.setInt          (R.id.camp_color, "setBackgroundColor", m.color);

        // The picture is fetched before the row is returned (getViewAt runs off the main thread), so the
        // launcher gets it with the row; Ion answers on its own thread (no handler).
        try {
            rv.setImageViewBitmap (R.id.place_icon, Ion.with(mContext).load(m.image).setHandler(null).asBitmap().get());
        } catch (Exception e) {
            BLog.w("WIDGET", "No picture for " + m.name + ": " + e);
        }
        rv.setViewVisibility (R.id.checkBtn, 	  m.canCheck()  ? View.VISIBLE : View.GONE);
        rv.setViewVisibility (R.id.chargeBtn, 	  m.canCharge() ? View.VISIBLE : View.GONE);
        rv.setViewVisibility (R.id.mineBtn,   	  m.canMine()   ? View.VISIBLE : View.GONE);
        // The no-heart marker is shown only when all three action buttons are hidden.
        rv.setViewVisibility (R.id.noHeart,   	 (!m.canCheck() && !m.canMine() && !m.canCharge()) ? View.VISIBLE : View.GONE);

        BLog.w("WIDGET", "Loading view " + position + " for " + m.name);

        // Fill-in intents for the action buttons
        final Bundle extras = new Bundle ();
        extras.putIntArray	(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The model travels as JSON so the receiver can rebuild it from the intent.
        extras.putString	("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_MODEL", new Gson().toJson(m));

        {
            // Each button gets its own shallow copy, so the action type put here does not leak
            // into the other buttons' extras.
            final Bundle cBundle = (Bundle)extras.clone();
            cBundle.putInt ("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_TYPE", ACTION_TYPE_CHECKIN);

            Intent checkIntent = new Intent ();
            checkIntent.putExtras (cBundle);

            rv.setOnClickFillInIntent (R.id.checkBtn, checkIntent);
        }

        {
            final Bundle cBundle = (Bundle)extras.clone();
            cBundle.putInt ("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_TYPE", ACTION_TYPE_MINE);

            Intent mineIntent = new Intent ();
            mineIntent.putExtras (cBundle);

            rv.setOnClickFillInIntent (R.id.mineBtn, mineIntent);
        }

        {
            // The original bundle is changed only after both clones are taken. It must stay last,
            // or the earlier buttons would inherit the CHARGE type.
            extras.putInt ("com.pelrevex.battle.widget.BattleWidgetProvider.CHECKIN_ACTION_TYPE", ACTION_TYPE_CHARGE);

            Intent chargeIntent = new Intent ();
            chargeIntent.putExtras (extras);

            rv.setOnClickFillInIntent (R.id.chargeBtn, chargeIntent);
        }

        // Return the remote views object.
        return rv ;
    }

    /**
     * This allows for the use of a custom loading view which appears between the time that
     * getViewAt(int) is called and returns. If null is returned, a default loading view
     * will be used.
     *
     * @return The RemoteViews representing the desired loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        // Use the default loading view
        return null;
    }

    /**
     * Return the number of types of views that will be returned by this factory.
     * @return the count
     */
    @Override
    public int getViewTypeCount() {
        // All list items use the same layout
        return 1;
    }

    /**
     * @return the ID of current item
     */
    @Override
    public long getItemId (int position) {
        // Ids are just positions, which is consistent with hasStableIds returning false.
        return position;
    }

    /**
     * @return false
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
