/*
 * Reads a name, a score and a colour from JSON; a missing key or bad colour stops parsing at that
 * point and prints the stack trace.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import org.json.JSONObject;

public class BScoreModel {
    public String   name;
    public float    score;
    public int      color;

    public BScoreModel(JSONObject datas) {
        try {
            name = datas.getString("name");
            score = (float)datas.getDouble("score");
            color = Color.parseColor("#"+datas.getString("color"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
