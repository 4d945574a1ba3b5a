package com.obvivik.reversetethering.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.Preferences;

/**
 * Keeps the logger's enabled state in step with the logging preference for as long as this
 * fragment is registered as a listener.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        e(R.xml.preferences);
        // Paired with the unregister call below; without that call the listener would stay
        // attached to the shared preferences.
        PreferenceManager.getDefaultSharedPreferences(m()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Enable or disable logging when its preference changes
        if (s.equals(m().getString(R.string.pref_key_logging))) {
            Preferences prefs = new Preferences(m());
            AppLogger.setEnabled(m(), prefs.getBooleanPref(R.string.pref_key_logging));
        }
    }

    @Override
    public void x() {
        PreferenceManager.getDefaultSharedPreferences(m()).unregisterOnSharedPreferenceChangeListener(this);
        super.x();
    }
}
