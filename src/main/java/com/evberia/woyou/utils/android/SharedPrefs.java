package com.evberia.woyou.utils.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.evberia.woyou.WoYouApp;

public class SharedPrefs {
    private final static String SHARED_PREFERENCE_NAME = "com.lorremex.woyou";

    private static SharedPreferences sharedPrefs = null;

    static {
        // Runs on first use of this class, so the application context must already be available by
        // then.
        sharedPrefs = WoYouApp.getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Retrieves a boolean from the application's preferences.
     *
     * @param key name of the preference
     * @return boolean value stored in the preference
     */
    public static boolean getBoolean(String key) {
        // A missing key reads as false, so an unset flag cannot be told apart from one stored as
        // false.
        return sharedPrefs.getBoolean(key, false);
    }
}
