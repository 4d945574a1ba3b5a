/*
 * Wraps the default SharedPreferences and looks keys up either by string resource id or by raw
 * name. Every construction re-applies the XML defaults without overwriting stored values. The
 * first construction on a fresh install also writes a set-up marker and resets TimeLimiter's
 * values, which wasMigrated then reports. Writes use apply(), so they reach memory at once and
 * disk in the background.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvivik.reversetethering.free.R;

/**
 * Access to the app's default shared preferences. Missing values take the defaults of
 * res/xml/preferences.xml.
 */
public class Preferences {

    /**
     * Present once the first-run set-up has been done.
     */
    private static final String KEY_SET_UP = "preferences_set_up";

    private final Context context;
    private final SharedPreferences prefs;
    private boolean migrated;

    /**
     * On a fresh install this also stores the first-run values, including TimeLimiter's.
     */
    public Preferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        android.support.v7.preference.PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        // Only a fresh install lacks the marker. Values removed later are not restored.
        if (!prefs.contains(KEY_SET_UP)) {
            // Because apply() updates memory at once, another Preferences created right after this
            // one sees the marker and skips this block.
            prefs.edit().putBoolean(KEY_SET_UP, true).apply();
            TimeLimiter.reset(this);
            migrated = true;
        }
    }

    /**
     * True when this instance did the first-run set-up.
     */
    public boolean wasMigrated() {
        return migrated;
    }

    public boolean getBooleanPref(int keyRes) {
        // An absent boolean reads as false rather than the XML default, unless setDefaultValues
        // has already stored that default.
        return prefs.getBoolean(context.getString(keyRes), false);
    }

    /**
     * Returns null when the value is absent.
     */
    public String getStringPref(int keyRes) {
        return getStringPref(context.getString(keyRes));
    }

    /**
     * Returns null when the value is absent.
     */
    public String getStringPref(String key) {
        return prefs.getString(key, null);
    }

    public void setString(int keyRes, String value) {
        setString(context.getString(keyRes), value);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setBoolean(int keyRes, boolean value) {
        prefs.edit().putBoolean(context.getString(keyRes), value).apply();
    }
}
