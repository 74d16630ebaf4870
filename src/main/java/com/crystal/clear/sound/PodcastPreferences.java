/*
 * A settings screen that hosts PodcastPreferencesFragment in R.id.podcast_pref_content, uses the
 * layout's toolbar as the action bar, and closes when the up button is pressed. It also offers a
 * static reader for the default play mode. That reader uses the same default shared preferences
 * and the same "DEFAULT_PLAY_MODE" key as the fragment's list preference, so a choice made on this
 * screen is what the reader returns.
 */
package com.crystal.clear.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	// Elements
	protected Toolbar toolbar;

	/**
	 * Get the default play mode from the preferences
	 * @return The play mode
	 */
	static public PlayerMode getDefaultPlayMode(Context context) {
        // STREAM is returned when there are no preferences or no stored value. A stored string
        // must be the exact name of a PlayerMode constant, because valueOf throws
        // IllegalArgumentException for any other text.
        PlayerMode playerMode = PlayerMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null) {
            playerMode = PlayerMode.valueOf(sharedPreferences.getString(
				PodcastPreferences.PreferenceCategory.INTERFACE.getPreferenceKey(),
				PlayerMode.STREAM.name()));
        }

		return playerMode;
	}

	/**
	 * The preference categories
	 */
	private enum PreferenceCategory {
		/**
		 * The single category; its key is the one the preference XML's list preference writes to.
		 */
		INTERFACE("DEFAULT_PLAY_MODE");
		private String preferenceKey;

		PreferenceCategory(String preferenceKey) {
			this.preferenceKey = preferenceKey;
		}
		public String getPreferenceKey() { return preferenceKey; }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		android.support.v4.app.Fragment podcastPreferencesFragment = new PodcastPreferencesFragment();
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		// replace, not add, clears whatever fragment already sits in the container, so a recreated
		// activity does not show two copies.
		ft.replace(R.id.podcast_pref_content, podcastPreferencesFragment);
		ft.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is optional in the layout; without it, the action bar (if any) comes from
		// the theme, and the null check below covers its absence.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStopped(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen rather than navigating to a declared parent; the item
				// still goes to super afterwards.
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
