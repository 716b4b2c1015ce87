package com.pelrevex.battle.fragments.game.menu;

/**
 * Gets the bar's menu-button and avatar taps, each with the bar that raised it.
 */
public interface BGameBarListener {

    public void onShowMenu(BGameBarFragment fragment);
    public void onAvatarClicked(BGameBarFragment fragment);
}
