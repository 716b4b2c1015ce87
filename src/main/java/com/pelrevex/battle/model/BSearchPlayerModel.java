/*
 * Search result of the player kind: reads username, picture URL, life, max life and camp colour
 * from JSON. fillView then draws the avatar, the camp colour and a row of hearts. Parsing stops at
 * the first key that fails.
 */
package com.pelrevex.battle.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.R;
import com.pelrevex.battle.network.BNetwork;

import org.json.JSONObject;

public class BSearchPlayerModel extends BSearchModel {
    private String 			picture;
    private int 			life;
    private int 			maxLife;
    private int 			color;

    public BSearchPlayerModel(JSONObject datas) {
        super(BSearchModel.Types.PLAYER);
        try {
            this.name = datas.getString("username");
            this.picture = BNetwork.buildImageUrl(datas.getString("picture"));
            this.life = datas.getInt("life");
            this.maxLife = datas.getInt("maxLife");
            // parseColor needs six or eight digits after '#', so camp must supply six; FF in front
            // makes it opaque, e.g. "CC3333" becomes "#FFCC3333".
            this.color = Color.parseColor("#FF"+datas.getString("camp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View fillView(Context ctx, View convertView) {

        // A recycled cell is reused as is; every heart is set again below so that no earlier row's
        // state shows.
        if(convertView == null) {
            convertView = View.inflate(ctx, R.layout.v_search_player_cell, null);
        }

        TextView player = (TextView)convertView.findViewById(R.id.pseudo);
        player.setText(name);

        ImageView avatar = (ImageView)convertView.findViewById(R.id.avatar);
        UrlImageViewHelper.setUrlDrawable(avatar, picture, R.drawable.loading);

        convertView.findViewById(R.id.camp_color).setBackgroundColor(color);

        // Heart n is full when life exceeds n-1, so life 2 fills hearts one and two and leaves
        // three and four empty.
        ImageView life1 = (ImageView)convertView.findViewById(R.id.life1);
        life1.setImageResource((life > 0) ? R.drawable.heart : R.drawable.heart_off);
        ImageView life2 = (ImageView)convertView.findViewById(R.id.life2);
        life2.setImageResource((life > 1) ? R.drawable.heart : R.drawable.heart_off);
        ImageView life3 = (ImageView)convertView.findViewById(R.id.life3);
        life3.setImageResource((life > 2) ? R.drawable.heart : R.drawable.heart_off);
        ImageView life4 = (ImageView)convertView.findViewById(R.id.life4);
        life4.setImageResource((life > 3) ? R.drawable.heart : R.drawable.heart_off);
        ImageView life5 = (ImageView)convertView.findViewById(R.id.life5);
        // The fifth heart appears only when max life is above four; INVISIBLE keeps its space so
        // the row keeps its width. With maxLife 4 it is hidden whatever life is.
        if (maxLife > 4) {
        	life5.setVisibility(View.VISIBLE);
        	life5.setImageResource((life > 4) ? R.drawable.heart : R.drawable.heart_off);
        } else {
            life5.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }
}
