/*
 * Builds one ranking row from a JSON object: username, image URL built from the picture name, camp
 * colour, score and position. Any key or colour that fails leaves it and every later field at its
 * default.
 */
package com.pelrevex.battle.model;

import android.graphics.Color;

import com.pelrevex.battle.network.BNetwork;

import org.json.JSONObject;

public class BRankingPlayerModel {
    public int           score = 0;
    public String        username;
    public String        imageUrl;
    public int           position;
    public int           color;

    public BRankingPlayerModel(JSONObject datas) {
        try {
            username = datas.getString("username");
            imageUrl = BNetwork.buildImageUrl(datas.getString("picture"));
            // Prepending FF makes the six-digit camp hex opaque, e.g. "3366CC" becomes
            // "#FF3366CC".
            color = Color.parseColor("#FF"+datas.getString("camp"));
            // The long is cast to int, which keeps only its low 32 bits.
            score = (int)datas.getLong("score");
            position = (int)datas.getLong("position");
        } catch (Exception e) {
        }
    }
}
