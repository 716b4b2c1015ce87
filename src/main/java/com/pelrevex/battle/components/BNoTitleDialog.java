/*
 * Popup that exposes a public listener for confirm and cancel callbacks.
 */
package com.pelrevex.battle.components;

import com.pelrevex.battle.popup.BPopup;

public class BNoTitleDialog extends BPopup {
    public BNoTitleDialogListener listener;
}
