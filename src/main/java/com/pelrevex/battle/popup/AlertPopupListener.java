/*
 * Receives the tapped action button's view and its action model.
 */
package com.pelrevex.battle.popup;

import android.view.View;

import com.pelrevex.battle.model.BCheckinActionModel;

public interface AlertPopupListener {
	public void onClick(View v, BCheckinActionModel model);
}
