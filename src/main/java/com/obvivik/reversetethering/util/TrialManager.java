/*
 * Each time ConfigStore reports a change, compares its trial-window flag with the value last
 * stored in preferences. On a difference it stores the new value and shows a start or end dialog,
 * then passes the current flag to the optional callback. Ending a trial also resets TimeLimiter.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;

import com.obvivik.reversetethering.config.ConfigStore;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.DialogActivity;

import java.text.SimpleDateFormat;

/**
 * Shows a welcome or exit dialog as appropriate.
 */
public class TrialManager {

    public interface TrialCallback {
        void onResult(boolean trial);
    }

    /**
     * All work runs inside the listener, so the callback gets a result on each onChanged call,
     * even when nothing changed.
     */
    public static void checkTrialState(final Context context, final TrialCallback callback) {

        ConfigStore.initOnce(context, new ConfigStore.ConfigListener() {
            @Override
            public void onChanged() {

                Preferences preferences = new Preferences(context);

                boolean trial = ConfigStore.isTsWindowActive();
                boolean storedTrial = readTrialFlag(preferences);

                // Dialogs appear only on a transition, so repeated notifications with the same
                // flag stay silent.
                if (trial != storedTrial) {

                    storeTrialFlag(preferences, trial);

                    // The else branch means the stored flag was true and the current one is false,
                    // so the trial has ended.
                    if (trial && !storedTrial) {
                        showTrialStartDialog(context);
                    } else {
                        showTrialEndDialog(context);
                    }
                }

                if (callback != null) {
                    callback.onResult(trial);
                }
            }
        });
    }

    private static void storeTrialFlag(Preferences preferences, boolean val) {

        preferences.setBoolean(R.string.pref_key_trial, val);
    }

    private static boolean readTrialFlag(Preferences preferences) {

        return preferences.getBooleanPref(R.string.pref_key_trial);
    }


    private static void showTrialStartDialog(Context context) {

        // Formats the end date in the default locale's date style; the format string receives it
        // twice.
        String endDate = SimpleDateFormat.getDateInstance().format(ConfigStore.getEndDate());
        String message = context.getResources().getString(R.string.trial_start_message, endDate, endDate);

        DialogActivity.start(context,
                context.getString(R.string.trial_start_title),
                message,
                null,
                context.getString(R.string.ok),
                null);
    }

    /**
     * Clears the usage counters before showing the dialog, so time tracking starts over.
     */
    private static void showTrialEndDialog(Context context) {

        // Reset time limits
        TimeLimiter.reset(new Preferences(context));

        // Passes both button labels and the upgrade intent returned by Shop.getUpgradeIntent.
        DialogActivity.start(context,
                context.getString(R.string.trial_end_title),
                context.getString(R.string.trial_end_message),
                context.getString(R.string.upgrade_dialog_ok),
                context.getString(R.string.upgrade_dialog_upgrade),
                Shop.getUpgradeIntent());
    }
}
