/*
 * Shows a dialog built from a Builder: a title, one button per enabled action and a closing
 * button. Callers chain the Builder setters and call show, which gives the Builder to a new popup
 * before showing it, so onCreateView can read it. A tap on an action button dismisses the dialog
 * and passes the view and its action model to the Builder's listener; the closing button only
 * dismisses.
 */
package com.pelrevex.battle.popup;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrevex.battle.R;
import com.pelrevex.battle.commonviews.BButton;
import com.pelrevex.battle.commonviews.BTextView;
import com.pelrevex.battle.model.BCheckinActionModel;

import java.util.ArrayList;

public class AlertPopup extends DialogFragment {

	/**
	 * Collects the dialog contents; actions keep insertion order, which fixes both the button
	 * order and the index used to find an action on click.
	 */
	public static class Builder {
		protected Context context;
		protected FragmentManager fragmentManager;

		protected ArrayList<BCheckinActionModel> buttons;

		protected String title = null;
		protected String cancel = null;

		protected AlertPopupListener listener = null;
		public Builder (Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
			this.buttons = new ArrayList<BCheckinActionModel>();
		}
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		public Builder addAction(BCheckinActionModel action) {
			this.buttons.add(action);
			return this;
		}
		public Builder setCancelButton(String title) {
			this.cancel = title;
			return this;
		}
		public Builder setOnClickListener(AlertPopupListener listener) {
			this.listener = listener;
			return this;
		}
		public AlertPopup show(String tag) {
			AlertPopup popup = new AlertPopup();
			popup.setBuilder(this);
			popup.show(this.fragmentManager, tag);
			return popup;
		}
	};

	public AlertPopup() {
		super();
		setStyle(DialogFragment.STYLE_NORMAL, R.style.no_background_popup);
	}

	protected Builder				builder;
	private void setBuilder(Builder builder) {
		this.builder = builder;

		// Starts the empty list that onCreateView fills with the inflated action buttons.
		this.buttons = new ArrayList<BButton>();
	}
	protected BTextView title;
	protected LinearLayout		btnContainer;
	protected ArrayList<BButton>	buttons;

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.alert_dlg, container);

		if (builder!=null) {
			this.title = (BTextView)v.findViewById(R.id.message);
			title.setText (this.builder.title);

			// Counts every action, shown or skipped, so a tag equals the action's position in
			// builder.buttons: with a disabled first action and an enabled second, the one button
			// gets tag 1 and reports the second action.
			int index = 0;
			btnContainer = (LinearLayout)v.findViewById(R.id.btn_container);
			for (final BCheckinActionModel action : this.builder.buttons) {
				int layout = -1;
				// An amount of -1 picks the grey layout; any other amount picks blue.
				if (action.amount == -1) {
					layout = R.layout.btn_big_grey;
				} else {
					layout = R.layout.btn_big_blue;
				}

				if (layout>0 && action.enable) {
					BButton btn = (BButton)inflater.inflate(layout, btnContainer, false);
					btn.setTag (new Integer(index++));
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AlertPopup.this.dismiss();

							if (AlertPopup.this.builder.listener!=null) {
								AlertPopup.this.builder.listener.onClick(view, AlertPopup.this.builder.buttons.get((Integer)view.getTag()));
							}
						}
					});

					btn.setText (action.getText());

					btnContainer.addView (btn);
					this.buttons.add (btn);
				} else {
					index++;
				}
			}

			final String s;

			// A null or empty cancel title falls back to the cancel string resource.
			if (TextUtils.isEmpty(this.builder.cancel)) {
				s = getString (R.string.cancel);
			} else {
				s = this.builder.cancel;
			}

			BButton btn = (BButton)inflater.inflate(R.layout.btn_small_red, btnContainer, false);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertPopup.this.dismiss();
				}
			});
			btn.setText (s);

			btnContainer.addView (btn);
		}

		return v;
	}
}
