/*
 * Builds the start list from two parallel arrays, resolving each title resource to a string, and
 * starts the activity whose class sits at the tapped row's position.
 */
package com.crystal.clear.sound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the player screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are matched by index, so they must keep the same length and order; a
     * screen added to one needs an entry in the other.
     */
    private static final Class<?>[] SCREENS = {
            Audio204192.class, Audio204201.class, Audio204203.class, Audio204209.class, Radio190785.class};
    private static final int[] TITLES = {
            R.string.Audio204192_activity_title, R.string.Audio204201_activity_title,
            R.string.Audio204203_activity_title, R.string.Audio204209_activity_title,
            R.string.Radio190785_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView screens = (ListView) findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        screens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the titles in TITLES order, so the row position indexes
                // SCREENS directly.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
