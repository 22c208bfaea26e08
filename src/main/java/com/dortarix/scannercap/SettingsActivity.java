/*
 * Shows the preference screen from R.xml.preferences. While the screen is visible, every change to
 * the default shared preferences sends a broadcast so the scanner service can reread its settings.
 */
package com.dortarix.scannercap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Listening only between onResume and onPause means changes made while the screen is
        // hidden send no broadcast.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // The key is ignored, so any change sends the same broadcast.
        sendBroadcast(new Intent("com.handheld.scannercap.UPDATE_SETTINGS"));
    }
}
