/*
 * Eagerly created singleton that also holds the current user in a static field, plus string key
 * constants for login and registration values.
 */
package com.pelrevex.battle.manager;

import com.pelrevex.battle.model.BUserModel;

public class BUserManager {
    private static BUserManager INSTANCE = new BUserManager();
    private BUserManager(){
    }

    public static BUserManager getManager(){
        return INSTANCE;
    }

    /**
     * Static, so one value is shared across the whole process; it stays null until assigned.
     */
    public static BUserModel currentUser = null;

    public static final String K_KEY_LOGIN = "keyLogin";
    public static final String K_KEY_PASS = "keyPass";

    public static final String PROPERTY_REG_ID = "registration_id";
}
