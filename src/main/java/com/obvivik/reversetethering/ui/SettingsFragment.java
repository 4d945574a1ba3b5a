/*
 * Shows the preference screen from the preferences XML and, while it exists, listens on the
 * default shared preferences. Registration happens in onCreatePreferences and is undone in
 * onDestroy. Between them, a change to the logging key is read back through Preferences and passed
 * to AppLogger.setEnabled, so logging follows the switch without a restart.
 */
package com.obvivik.reversetethering.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.Preferences;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Enable or disable logging when its preference changes
        if (key.equals(getActivity().getString(R.string.pref_key_logging))) {
            Preferences prefs = new Preferences(getActivity());
            AppLogger.setEnabled(getActivity(), prefs.getBooleanPref(R.string.pref_key_logging));
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreatePreferences, so later preference edits no longer
        // call into this fragment.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
