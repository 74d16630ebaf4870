package com.crystal.clear.sound;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preferences screen that keeps each list preference's summary in step with its current entry
 * while the fragment is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            // The preference manager only exists after super.onCreate, so calling earlier is
            // rejected.
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.c);
            // Compared by identity. Only a different screen releases the previous one and installs
            // the new one.
            boolean screenChanged = preferenceScreen != this.a_4.c;
            if (screenChanged) {
                if (this.a_4.c != null) {
                    this.a_4.c.l();
                }

                this.a_4.c = preferenceScreen;
            }

            if (screenChanged && preferenceScreen != null) {
                b = true;
                if (c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            // Cast to ListPreference, using the same key that PodcastPreferences reads for the
            // play mode.
            this.playModePreference = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            // Unregistered in onPause to match the registration in onResume, so changes are only
            // handled while visible.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not list preferences, or that match nothing, are ignored, because
        // instanceof is false for null.
        Preference preference = this.a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }

    }
}
