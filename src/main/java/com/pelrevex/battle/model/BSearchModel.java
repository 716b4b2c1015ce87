/*
 * Base of the search result kinds: it holds the name and kind, and each subclass overrides
 * fillView to build its own cell.
 */
package com.pelrevex.battle.model;

import android.content.Context;
import android.view.View;

public class BSearchModel {
    public String   name;
    public Types    type;

    public BSearchModel(Types type) {
        this.type = type;
    }

    /**
     * Returns null here; only the subclass overrides produce a view.
     */
    public View fillView(Context ctx, View convertView) {
        return null;
    }

    /**
     * Maps each kind to 0..3 in declaration order, e.g. PLACE gives 2.
     */
    public int getType() {
        switch (this.type) {
            case PLAYER:
                return 0;
            case MEDAL:
                return 1;
            case PLACE:
                return 2;
            case DISTRICT:
                return 3;
            default:
                return 0;
        }
    }

    public static enum Types {
        PLAYER,
        MEDAL,
        PLACE,
        DISTRICT
    }
}
