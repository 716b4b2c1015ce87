/*
 * Shows a popup for a medal, with its name as the title, a message, and a picture downloaded over
 * the network. The image field holds a value that BNetwork.buildImageUrl turns into the URL to
 * fetch, and loading_reward is shown until the download finishes. Fields must be set before the
 * view is created, and OK only dismisses the popup.
 */
package com.pelrevex.battle.fragments.game.checkin.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.popup.BPopup;

public class BMedalDialog extends BPopup {
    public String name;
    public String image;
    public String message;

    public BCheckinFragment listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_medal, container);

        TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(name);
        text = (TextView) view.findViewById(R.id.description);
        text.setText(message);
        ImageView img = (ImageView) view.findViewById(R.id.result);
        UrlImageViewHelper.setUrlDrawable(img, BNetwork.buildImageUrl(image), R.drawable.loading_reward);
        Button btn = (Button) view.findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        return view;
    }
}
