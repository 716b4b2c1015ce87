/*
 * Builds a warning popup about a fake GPS location by filling the shared image-popup layout with a
 * title, a message, a warning icon and two button labels. Each button hands the choice to the
 * inherited listener, passing this dialog along, and a tap does nothing while no listener is set.
 */
package com.pelrevex.battle.fragments.game.checkin.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.battle.R;
import com.pelrevex.battle.commonviews.BButton;
import com.pelrevex.battle.components.BNoTitleDialog;

public class BFakeLocationDialog extends BNoTitleDialog
{
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The layout is inflated into the container passed in, so when that container is non-null
    	// LayoutInflater attaches the view to it.
    	View view = inflater.inflate(R.layout.popup_okno_img, container);

    	final TextView title = (TextView)view.findViewById(R.id.title);
    	title.setText(R.string.fake_gps_dialog_title);
    	final TextView description = (TextView)view.findViewById(R.id.description);
    	description.setText(R.string.fake_gps_dialog_message);
    	final ImageView image = (ImageView)view.findViewById(R.id.image);
    	image.setImageResource(R.drawable.warning);

    	final BButton buttonOK = (BButton)view.findViewById(R.id.ok);
    	buttonOK.setText(R.string.fake_gps_dialog_ok);
    	buttonOK.setOnClickListener(new	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither button dismisses the dialog here, so closing it is left to whoever
				// receives onOk or onCancel.
				if (null != listener)
					listener.onOk(BFakeLocationDialog.this);
			}
		});
    	
    	// The cancel action is wired to the layout's button with id no.
    	final BButton buttonCancel = (BButton)view.findViewById(R.id.no);
    	buttonCancel.setText(R.string.fake_gps_dialog_cancel);
    	buttonCancel.setOnClickListener(new	View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener)
					listener.onCancel(BFakeLocationDialog.this);
			}
		});

    	return view;
    }
}
