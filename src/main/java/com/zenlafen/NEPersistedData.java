/*
 * Wraps one private SharedPreferences store, "ne.settings", for reading, writing and removing
 * string values by key. Every method opens the store lazily through the context it is given and
 * caches it in a static field, so later calls reuse that first handle whatever context they pass.
 * Writes go through apply(), which commits to memory at once and to disk in the background.
 */
package com.zenlafen;

import android.content.Context;
import android.content.SharedPreferences;

public class NEPersistedData {

    public static final String SCHEDULED_NOTIFS_KEY = "scheduledLocaNotifs";
    public static final String NOTIFICATION_ICON_RESOURCE_NAME = "notifIconResourceName";
    public static final String NOTIFICATION_SOUND_RESOURCE_NAME = "notifSoundResourceName";

    private static final String sharedPrefsStoreName = "ne.settings";
    /**
     * Cached store handle, null until the first call from any of the three methods.
     */
    private static SharedPreferences sp = null;

    public static void setPersistedString(Context context, String key, String value) {
        if(sp == null) {
            sp = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }
        sp.edit().putString(key, value).apply();
    }

    public static String getPersistedString(Context context, String key) {
        if(sp == null){
            sp = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }
        // A missing key reads as an empty string, never null, so callers test for "" to mean
        // "nothing stored".
        return sp.getString(key, "");
    }

    public static void clearKey(Context context, String key) {
        if(sp == null) {
            sp = context.getSharedPreferences(sharedPrefsStoreName, Context.MODE_PRIVATE);
        }
        // Removing a key that is not present leaves the store unchanged.
        sp.edit().remove(key).apply();
    }



}
