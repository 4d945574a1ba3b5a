/*
 * Checks the settings page opened from the drawer and the separate PreferenceActivity for the same
 * five preference keys. It also checks the tether mode list and confirms that clicking the logging
 * preference toggles AppLogger, which logs probes tests by clearing ShadowLog and looking for an
 * entry tagged with this class's simple name.
 */
package com.obvivik.reversetethering.ui;

import static org.junit.Assert.*;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SettingsFragmentTest extends MainWindow {
    /**
     * The first key is the tether mode list, which is expected to default to vpn.
     */
    private static final String[] KEYS = {"tether_mode", "auto_connect", "disable_cable_check", "show_downloader", "logging"};

    /**
     * Returns true only if the probe log line actually came out after the log was cleared.
     */
    private boolean logs() {
        ShadowLog.clear();
        AppLogger.log(this, "probe");
        return !ShadowLog.getLogsForTag(getClass().getSimpleName()).isEmpty();
    }

    @Test
    public void settingsPageOffersTheOptionsAndItsLoggingSwitchTurnsTheLoggerOnAndOff() {
        open();
        assertTrue(go(R.id.nav_settings));
        SettingsFragment page = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (String key : KEYS) assertNotNull(key, page.findPreference(key));
        ListPreference mode = (ListPreference) page.findPreference(KEYS[0]);
        assertEquals("vpn", mode.getValue());
        assertArrayEquals(new CharSequence[]{"vpn", "proxy", "hybrid"}, mode.getEntryValues());

        Preference logging = page.findPreference(app.getString(R.string.pref_key_logging));
        assertFalse(logs());
        // Each click flips the switch, so two clicks bring the logger back to off.
        logging.performClick();
        assertTrue(logs());
        logging.performClick();
        assertFalse(logs());
    }

    @Test
    public void preferenceActivityOffersTheSameOptions() {
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        for (String key : KEYS) assertNotNull(key, screen.findPreference(key));
    }
}
