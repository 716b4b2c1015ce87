/*
 * Search result of the district kind: the constructor copies name, colour, visit count and image
 * URL from JSON, and fillView binds them into a list cell. Parsing stops at the first missing key
 * or bad colour, so later fields keep their defaults.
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

public class BSearchDistrictModel extends BSearchModel {
    private int 			color;
    private int 			visits;
    private String          image;

    public BSearchDistrictModel(JSONObject datas) {
        super(BSearchModel.Types.DISTRICT);
        try {
            this.name = datas.getString("name");
            this.color = Color.parseColor("#"+datas.getString("color"));
            this.visits = datas.getInt("visits");
            this.image = BNetwork.buildImageUrl(datas.getString("image"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View fillView(Context ctx, View convertView) {

        // Reuses a recycled cell when one is given; every field is set below, so no value from an
        // earlier row survives.
        if(convertView == null) {
            convertView = View.inflate(ctx, R.layout.v_search_district_cell, null);
        }

        TextView districtName = (TextView)convertView.findViewById(R.id.name);
        districtName.setText(name);

        convertView.findViewById(R.id.camp_color).setBackgroundColor(color);

        TextView counter = (TextView)convertView.findViewById(R.id.counter);
        // Concatenating with an empty string passes text; a bare int would be read as a string
        // resource id.
        counter.setText(""+visits);

        ImageView placeIcon = (ImageView)convertView.findViewById(R.id.place_icon);
        UrlImageViewHelper.setUrlDrawable(placeIcon, image, R.drawable.loading);


        return convertView;
    }
}
