package com.crystal.clear.sound;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and hides the ad
 * layout. Only the members the app calls are here.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onAdStateChanged() {
    }
}
