/*
 * Gets the type of the menu entry the user tapped.
 */
package com.pelrevex.battle.fragments.game.menu;

import com.pelrevex.battle.model.MenuModel;

public interface BMenuListener {

    public void onMenuClicked(MenuModel.MenuType type);
}
