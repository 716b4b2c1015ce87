/*
 * Search result of the place kind: reads name, zone, description, visits, colour and image from
 * JSON and shows them in a place cell. Parsing stops at the first failure, so later fields stay
 * unset.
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

public class BSearchPlaceModel extends BSearchModel {
    public String 			zone;
    private String 			description;
    private int 			visits;
    private int 			color;
    private String          image;

    public BSearchPlaceModel(JSONObject datas) {
        super(BSearchModel.Types.PLACE);
        try {
            this.name = datas.getString("name");
            this.zone = datas.getString("zone");
            this.description = datas.getString("description");
            this.visits = datas.getInt("visits");
            // Uses get rather than getString, so the value goes in through its string form;
            // parseColor needs six or eight hex digits after the '#'.
            this.color = Color.parseColor("#"+datas.get("color"));
            this.image = BNetwork.buildImageUrl(datas.getString("image"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View fillView(Context ctx, View convertView) {

        if(convertView == null) {
            convertView = View.inflate(ctx, R.layout.v_search_place_cell, null);
        }

        TextView placeName = (TextView)convertView.findViewById(R.id.name);
        // Shows the zone after the name, e.g. name "Market" and zone "North" give "Market
        // (North)".
        placeName.setText(name + " (" + zone + ")");

        convertView.findViewById(R.id.camp_color).setBackgroundColor(color);

        TextView description = (TextView)convertView.findViewById(R.id.description);
        description.setText(this.description);

        TextView counter = (TextView)convertView.findViewById(R.id.counter);
        // Empty-string concatenation makes this text; a bare int would be taken as a resource id.
        counter.setText(""+visits);

        ImageView placeIcon = (ImageView)convertView.findViewById(R.id.place_icon);
        UrlImageViewHelper.setUrlDrawable(placeIcon, image, R.drawable.loading);
        
        return convertView;
    }
}
