package com.pelrevex.battle.popup;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrevex.battle.R;

/**
 * Message popup without a title bar: the text and an OK button that dismisses it. Subclasses
 * replace the view in onCreateView. setText must be called before the view is created.
 */
public class BPopup extends DialogFragment {

	private String text = null;

	public BPopup() {
		super();
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Reuses the ok/no popup layout with its title and second button hidden.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popup_okno, container, false);

		view.findViewById(R.id.title).setVisibility(View.GONE);
		view.findViewById(R.id.no).setVisibility(View.GONE);

		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(text);

		TextView ok = (TextView) view.findViewById(R.id.ok);
		ok.setText(R.string.popup_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
