/*
 * Returns an id for this device: the platform's ANDROID_ID when it is non-null and non-empty,
 * otherwise a random UUID created on the first such call and stored in the app's private
 * preferences, so every later call gets the same value.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.syvavex.base.BaseApplication;

import java.util.UUID;

/** A stable id of this device: ANDROID_ID, or else a random id kept in the app's preferences. */
public class UDID {

    private static final String PREFS = "udid";
    private static final String KEY = "udid";

    public static synchronized String id() {
        Context context = BaseApplication.getInstance();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        // Only the first fallback call creates the UUID. Because the method is synchronized, two
        // threads cannot each create and store a different one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
