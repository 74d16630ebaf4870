/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its chosen entry label. The summary of the play-mode list is filled in every time the
 * fragment resumes. Later changes reach it through the shared-preference listener, which is
 * registered in onResume and removed in onPause, so updates arrive only while the fragment is
 * visible.
 */
package com.crystal.clear.sound;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            addPreferencesFromResource(R.xml.podcast_preferences);

            // This key must match the one PodcastPreferences reads; onResume uses this field
            // without a null check.
            this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener only reports changes, so the current selection is shown here on each
        // resume; getEntry() gives the label of the entry whose value is stored.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys outside this screen, and instanceof is false for
        // null, so changes to other keys are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }

    }
}
