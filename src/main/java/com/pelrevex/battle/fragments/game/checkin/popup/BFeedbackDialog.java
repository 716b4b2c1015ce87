/*
 * Shows a result popup with a title, a message, a score set into a formatted points string, and a
 * picture chosen by name from the app's own drawables. Callers fill the public fields before the
 * view is created, because onCreateView reads them only once, and the OK button only dismisses the
 * popup.
 */
package com.pelrevex.battle.fragments.game.checkin.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.fragments.game.checkin.BCheckinFragment;
import com.pelrevex.battle.popup.BPopup;

import fr.evtetra.android.tools.DVPath;

public class BFeedbackDialog extends BPopup {
    public String image;
    public String title;
    public String message;
    public int score;

    public BCheckinFragment listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_result, container);

        TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(title);
        text = (TextView) view.findViewById(R.id.description);
        text.setText(message);
        text = (TextView) view.findViewById(R.id.points);
        // The score becomes a string and is substituted into the result_points format, so that
        // resource must hold a string placeholder.
        text.setText(String.format(BApplication.getStr(R.string.result_points), score + ""));
        Log.v("BFeedbackDialog", DVPath.fileWithoutExtension(image));
        // The image field is read as a file name: its extension is stripped and the rest is looked
        // up as a drawable in this package, so an image value of badge.png selects the drawable
        // named badge. getIdentifier returns 0 when no such drawable exists.
        int id = getResources().getIdentifier(DVPath.fileWithoutExtension(image), "drawable",
                getActivity().getPackageName());
        ImageView img = (ImageView) view.findViewById(R.id.result);
        img.setImageResource(id);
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
