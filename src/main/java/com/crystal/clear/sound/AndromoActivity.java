package com.crystal.clear.sound;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the content view through the subclass's hook, installs the
 * toolbar with an Up arrow to the parent screen, and adds the Preferences item to the options
 * menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the screen that Up returns to among the subclass's parent class names.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent classes exists. The style names the navigation
         * look and does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
            return null;
        }
    }

    /**
     * Sets the content view.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /**
     * @return the class names of the parent hierarchy, nearest first
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs once the subclass's onCreate has built its controls, and hands them the toolbar's
     * colour as background, with -1 so the item colour comes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Registers a receiver for the audio cache's broadcasts: status changes, downloads, deletions
     * and loads.
     */
    void registerCacheReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("com.crystal.clear.sound.AudioCache.broadcast.STATUS_CHANGE");
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR", "LOADED"}) {
            filter.addAction("com.crystal.clear.sound.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    /**
     * The index of the track that a cache broadcast asks to play now that its download is in
     * (DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY), or -1.
     */
    static int getAutoplayIndex(Intent intent, Playlist playlist) {
        String action = intent.getAction();
        boolean inCache = "com.crystal.clear.sound.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.crystal.clear.sound.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
        return inCache && intent.getBooleanExtra("com.crystal.clear.sound.extra.AUTOPLAY", false) && playlist != null
                ? playlist.indexOfUri(intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI")) : -1;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * @param swatchColor the background colour for the controls, or -1 if not available
     * @param itemColor the colour that stands out against it, or -1 to take the theme's
     */
    protected void onToolbarSwatchReady(int swatchColor, int itemColor) {
    }

    /**
     * Adds the Preferences item to the menu the subclass has inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, NavigationHelper.getParentClass(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
