/*
 * Callbacks for confirming or cancelling a BNoTitleDialog, each given the dialog.
 */
package com.pelrevex.battle.components;

public interface BNoTitleDialogListener {
    public void onOk(BNoTitleDialog dialog);
    public void onCancel(BNoTitleDialog dialog);
}
