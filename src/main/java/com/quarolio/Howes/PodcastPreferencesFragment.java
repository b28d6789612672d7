/*
 * Loads a preference screen from the podcast_preferences XML resource and keeps a reference to its
 * DEFAULT_PLAY_MODE list. While resumed, the fragment listens for shared preference changes and
 * hands each change to the preference for that key when it is a ListPreference.
 */
package com.quarolio.Howes;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;


    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        d_3 = R.xml.podcast_preferences;
        final PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
        final android.support.v7.preference.c preferenceManager = this.a_4;
        boolean result = false;
        final PreferenceScreen oldRoot = preferenceManager.b;
        if (preferenceScreen != oldRoot) {
            if (oldRoot != null) {
                oldRoot.l();
            }
            preferenceManager.b = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The cast needs the XML entry for this key to be a ListPreference, otherwise it throws
        // ClassCastException.
        playModePreference = (ListPreference)this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = android.support.v7.preference.c.a(getActivity());
        if(preferences != null) {
            // Unregistered on pause so changes made while the screen is hidden do not reach it;
            // onResume registers again.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a(playModePreference.f().toString());
        SharedPreferences preferences = android.support.v7.preference.c.a(getActivity());
        if(preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to keys whose preference is not a ListPreference leave the screen untouched.
        Preference preference = a(key);
        // Set summary to be the user-description for the selected value
        if(preference instanceof ListPreference) {
            preference.a(((ListPreference)preference).f());
        }
    }
}
