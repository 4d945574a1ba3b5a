/*
 * Counts connects in a string preference and shows a one-time rate dialog once the count reaches
 * five. Both entry points are synchronized on the class and build a fresh Preferences each time,
 * so within the process the count, the check and the shown flag are never interleaved.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.content.Intent;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.DialogActivity;

/**
 * Asks once to rate the app, after the fifth connect.
 */
public class RatePrompt {

    private static final String KEY_COUNT = "rate_prompt_count";
    private static final String KEY_SHOWN = "rate_prompt_shown";
    private static final int THRESHOLD = 5;

    /**
     * Counts one connect.
     */
    public static synchronized void countEvent(Context context) {
        Preferences prefs = new Preferences(context);
        // The count is stored as a decimal string; a missing or non-numeric value counts as 0, so
        // the first call writes "1".
        prefs.setString(KEY_COUNT, String.valueOf(getCount(prefs) + 1));
    }

    /**
     * Shows the prompt once the count reaches the threshold and it was not shown yet. Returns
     * whether it was shown now.
     */
    public static synchronized boolean shouldShow(Context context) {
        Preferences prefs = new Preferences(context);
        if (getCount(prefs) < THRESHOLD || "true".equals(prefs.getStringPref(KEY_SHOWN))) {
            return false;
        }
        // The flag is set before the dialog starts, so even a dialog that is dismissed counts as
        // shown.
        prefs.setString(KEY_SHOWN, "true");

        Intent intent = Shop.storePage(context.getPackageName());
        DialogActivity.start(context,
                context.getString(R.string.rate_prompt_title),
                context.getString(R.string.rate_prompt_text),
                context.getString(R.string.prompt_later),
                context.getString(R.string.rate_prompt_rate),
                intent);
        return true;
    }

    private static int getCount(Preferences prefs) {
        try {
            return Integer.parseInt(prefs.getStringPref(KEY_COUNT));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
