package com.pelrevex.battle.fragments.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelrevex.battle.R;
import com.pelrevex.battle.model.BCampModel;

import java.util.ArrayList;

/**
 * Camp chooser of the account creation form: lists the camps by name and hands the chosen one to
 * the delegate, which dismisses this dialog.
 */
public class BCampChoiceDialogFragment extends DialogFragment {

	ArrayList<BCampModel> camps;
	BCreateAccountFragment delegate;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] names = new String[camps.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = camps.get(i).name;
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.camp_choice_title)
				.setItems(names, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delegate.campSelected(BCampChoiceDialogFragment.this, camps.get(which));
					}
				})
				.create();
	}
}
