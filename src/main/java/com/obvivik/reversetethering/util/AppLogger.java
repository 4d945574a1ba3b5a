/*
 * A static debug logger gated by one volatile flag. init reads the logging preference at startup,
 * setEnabled changes the flag at runtime, and log and logVerbose write to Logcat only while it is
 * set, tagging each line with a simple class name.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.util.Log;

import com.obvivik.reversetethering.free.R;

/**
 * Static logger that writes to android.util.Log only while logging is enabled.
 */
public class AppLogger {

    /**
     * Volatile so that a change made on one thread is seen by logging calls on others; it stays
     * false until init or setEnabled runs.
     */
    private static volatile boolean enabled;

    /**
     * Reads the logging preference and enables or disables logging accordingly.
     */
    public static void init(Context context) {
        enabled = new Preferences(context).getBooleanPref(R.string.pref_key_logging);
    }

    public static void setEnabled(Context context, boolean enabled) {
        AppLogger.enabled = enabled;
    }

    /**
     * The tag is the simple class name of tag, or of tag itself when it is a Class.
     */
    public static void log(Object tag, String msg) {
        if (enabled) {
            Log.d(tagName(tag), msg);
        }
    }

    public static void logVerbose(Object tag, String msg) {
        if (enabled) {
            Log.v(tagName(tag), msg);
        }
    }

    private static String tagName(Object tag) {
        if (tag == null) {
            return "null";
        }
        Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        // Anonymous classes have an empty simple name.
        String name = c.getSimpleName();
        return name.length() > 0 ? name : c.getName();
    }
}
