/*
 * Shows the settings screen by loading the preferences XML resource into the platform
 * PreferenceActivity.
 */
package com.obvivik.reversetethering.ui;

import android.os.Bundle;

import com.obvivik.reversetethering.free.R;

public class PreferenceActivity extends android.preference.PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
