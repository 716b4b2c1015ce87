/*
 * Describes one menu entry: the constructor picks a label and a decoded bitmap for the given menu
 * type and stores the type. It reads resources through the static application instance, so that
 * instance must exist before any entry is built.
 */
package com.pelrevex.battle.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;

public class MenuModel {
    /**
     * Kinds of menu entry; TUTORIAL has no case in the constructor and falls to the default
     * branch.
     */
    public static enum MenuType {
        MAP,
        CHECKIN,
        HELP,
        CAMP,
        NEWSFEED,
        MARKET,
        OPTIONS,
        RANKING,
        SEARCH,
        PROFILE,
        TUTORIAL
    }

    /**
     * Label shown for the entry; an empty string for kinds without a case.
     */
    public String               name;
    public MenuType             type;
    /**
     * Bitmap decoded anew for each instance and null for kinds without a case, so callers that
     * draw it must handle null.
     */
    public Bitmap               image;

    public MenuModel(MenuType menuType) {
        // Each case pairs a string resource with a drawable for the same kind; PROFILE uses the
        // menu_profil string but the menu_profile drawable.
        switch( menuType) {
            case MAP:
                this.name = BApplication.getStr(R.string.menu_map);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_map);
                break;
            case CHECKIN:
                this.name = BApplication.getStr(R.string.menu_checkin);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_checkin);
                break;
            case HELP:
                this.name = BApplication.getStr(R.string.menu_help);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_help);
                break;
            case CAMP:
                this.name = BApplication.getStr(R.string.menu_camp);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_camp);
                break;
            case NEWSFEED:
                this.name = BApplication.getStr(R.string.menu_newsfeed);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_newsfeed);
                break;
            case MARKET:
                this.name = BApplication.getStr(R.string.menu_market);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_market);
                break;
            case OPTIONS:
                this.name = BApplication.getStr(R.string.menu_options);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_options);
                break;
            case RANKING:
                this.name = BApplication.getStr(R.string.menu_ranking);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_ranking);
                break;
            case SEARCH:
                this.name = BApplication.getStr(R.string.menu_search);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_search);
                break;
            case PROFILE:
                this.name = BApplication.getStr(R.string.menu_profil);
                this.image = BitmapFactory.decodeResource( BApplication.sharedApplication.getResources(), R.drawable.menu_profile);
                break;
            // Among the declared kinds only TUTORIAL reaches this branch, which gives an entry
            // with an empty label and no image.
            default:
                this.name = "";
                this.image = null;
                break;
        }
        // Set after the switch, so every kind, including the default one, keeps its type.
        type = menuType;
    }
}
