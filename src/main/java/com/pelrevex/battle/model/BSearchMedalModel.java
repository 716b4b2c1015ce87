/*
 * Search result of the medal kind: name, description and icon URL are read from JSON, then
 * fillView shows them in a medal cell, inflating one only when no recycled view is given. Parsing
 * stops at the first missing key.
 */
package com.pelrevex.battle.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.R;
import com.pelrevex.battle.network.BNetwork;

import org.json.JSONObject;

public class BSearchMedalModel extends BSearchModel {
    public String   description;
    public String   image;

    public BSearchMedalModel(JSONObject datas) {
        super(BSearchModel.Types.MEDAL);
        try {
            this.name = datas.getString("name");
            this.description = datas.getString("description");
            this.image = BNetwork.buildImageUrl(datas.getString("icon"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View fillView(Context ctx, View convertView) {

        if(convertView == null) {
            convertView = View.inflate(ctx, R.layout.v_search_medal_cell, null);
        }

        TextView name = (TextView)convertView.findViewById(R.id.name);
        name.setText(this.name);

        // The description goes into the view with the conditions id.
        TextView description = (TextView)convertView.findViewById(R.id.conditions);
        description.setText(this.description);

        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        // The loading drawable shows until the icon at the built URL is fetched.
        UrlImageViewHelper.setUrlDrawable(icon, this.image, R.drawable.loading);
        
        return convertView;
    }
}
