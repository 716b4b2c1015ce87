/*
 * Holds a user's profile fields and fills them from JSON, either at construction or through
 * refresh. refresh fetches the user by name from the users endpoint and parses the reply into this
 * same object. parseJSON overwrites only fields whose keys are present and valid, so defaults or
 * earlier values survive partial replies. The listener is called once parsing is done; on a
 * network error it is not called and the error is only logged.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelrevex.battle.network.BJsonRequest;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BUserModel {

    /**
     * Callback for refresh, given this same instance after its fields are updated.
     */
    public interface BUserModelRefreshListener {
        public void onUserRefreshDone(BUserModel model);
    }

    public String 		username;
    public String 		avatar;
    public int 			score 		= 0;
    public int 			maxLife 	= 4;
    public int 			life 		= 0;
    public boolean 		advertising = true;
    public String 		camp;

    public int 			color;

    public boolean		notification_capture;
    public boolean		notification_lost;
    public boolean		notification_mine;
    public boolean		notification_comment;
    public boolean		notification_camp;
    public boolean		notification_friendship;

    public boolean          cgu;
    public String           cgu_url;
    
    public int id;

    /**
     * Leaves every other field at its default, e.g. maxLife 4 and advertising true, until refresh
     * fills them.
     */
    public BUserModel(String username) {
        this.username = username;
    }

    public BUserModel(JSONObject datas) {
        this.parseJSON(datas);
    }

    /**
     * Each key has its own try, so one missing or mistyped key does not skip the rest.
     */
    private void parseJSON(JSONObject datas) {
        try {
            this.username = datas.getString("username");
        } catch (JSONException e) {}
        try {
            this.avatar = datas.getString("picture");
        } catch (JSONException e) {}
        try {
            this.maxLife = datas.getInt("maxLife");
        } catch (JSONException e) {}
        try {
            this.life = datas.getInt("life");
        } catch (JSONException e) {}
        try {
            this.advertising = datas.getBoolean("advertising");
        } catch (JSONException e) {}
        try {
            this.score = datas.getInt("score");
        } catch (JSONException e) {}
        try {
            this.camp = datas.getString("camp");
        } catch (JSONException e) {}
        try {
            // Catches Exception rather than JSONException because parseColor throws
            // IllegalArgumentException on a bad hex string; FF in front makes the colour opaque.
            this.color = Color.parseColor("#FF"+datas.getString("color"));
        } catch (Exception e) {}

        try {
            this.notification_capture = datas.getBoolean("notif_capture");
        } catch (Exception e) {}
        try {
            this.notification_lost = datas.getBoolean("notif_lost");
        } catch (Exception e) {}
        try {
            this.notification_mine = datas.getBoolean("notif_mine");
        } catch (Exception e) {}
        try {
            this.notification_comment = datas.getBoolean("notif_comment");
        } catch (Exception e) {}
        try {
            this.notification_camp = datas.getBoolean("notif_camp");
        } catch (Exception e) {}
        try {
            this.notification_friendship = datas.getBoolean("notif_friendship");
        } catch (Exception e) {}
        try {
            // Reads the key spelled cgu_accpeted; the server reply must use that exact spelling
            // for the flag to be set.
            this.cgu = datas.getBoolean("cgu_accpeted");
        } catch (Exception e) {}
        try {
            this.cgu_url = datas.getString("cgu_filename");
        } catch (Exception e) {}
    }

    /**
     * username must be non-null, since contains is called on it straight away.
     */
    public void refresh(final BUserModelRefreshListener listener) {
        String name = username;
        // A name that already holds '%' is taken as encoded and is not encoded again; otherwise
        // "a%20b" would become "a%2520b".
        if(!name.contains("%")) {
            try {
                name = URLEncoder.encode(name, "UTF-8");
                // URLEncoder writes spaces as '+', which is not a space in a URL path, so "red
                // fox" becomes "red+fox" and then "red%20fox".
                name = name.replace("+","%20");
            } catch (Exception e) {}
        }

        BJsonRequest br = new BJsonRequest(Method.GET, BNetwork.URL_USERS+ name +"/", null, new BRequest.BAListener<JSONObject>() {
            @Override
            public void onResponse(BRequest<JSONObject> so, JSONObject response) {
                // Updates this instance in place, so the listener receives the same object with
                // fresh values.
                parseJSON(response);
                if (listener != null) {
                    listener.onUserRefreshDone(BUserModel.this);
                }
            }

            @Override
            public void onErrorResponse(BRequest<JSONObject> so, VolleyError error, JSONObject object) {
                Log.v("BUserModel", "WS error"+error.toString());
            }
        });
        br.execute();
    }
}
