/*
 * Base for interstitial helpers: subclasses load and display the ad, while this class decides when
 * the caller's follow-up action runs relative to the display, as getActionTiming chooses. show
 * stores the action, then runs it before display, after display, at once if tryShow fails, or
 * later from handleResume or handlePause. Each run clears it, so it happens at most once. A static
 * receiver shared by all helpers listens for playback state broadcasts and records the current
 * audio item on a pause while one is awaited.
 */
package com.crystal.clear.sound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean active;
    boolean enabled = true;
    static AudioItem currentItem;
    static boolean awaitingItem;
    private static AudioServiceReceiver stateReceiver;
    /**
     * Set by show and cleared once it runs, so a later resume or pause finds nothing to run.
     */
    private Runnable pendingAction;

    protected abstract void load();
    protected abstract boolean isLoaded(Activity activity);
    protected abstract boolean tryShow(Activity activity);
    protected abstract boolean isLoading();
    protected abstract int getActionTiming();

    protected void onHidden() { }

    static void registerReceiver(Context context) {
        // Static and guarded, so repeated calls from any helper never register a second receiver.
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.crystal.clear.sound.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void handleResume() {
        // With ON_RESUME_OR_PAUSE, whichever of resume or pause comes first runs the action and
        // the other finds it cleared.
        if (getActionTiming() == ActionTiming.ON_RESUME || getActionTiming() == ActionTiming.ON_RESUME_OR_PAUSE) runPendingAction();
        AdHelper.onAdStateChanged();
    }

    protected final void handlePause() {
        if (getActionTiming() == ActionTiming.ON_RESUME_OR_PAUSE) runPendingAction();
        AdHelper.onAdStateChanged();
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onAdStateChanged();
        }
        boolean shown = tryShow(activity);
        // A failed show runs the action now, since no ad will appear and hide to trigger it; with
        // BEFORE_SHOW it was already cleared, so only the state notification repeats.
        if (!shown || getActionTiming() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onAdStateChanged();
        }
        return shown;
    }

    // Keeps the current item when playback pauses while an item is awaited
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    final String stateString = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");
                    // valueOf throws if the state extra is missing or names no known state; only
                    // Paused is acted on.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Paused:
                            // The flag is reset here, so only the first pause after it is set
                            // stores an item.
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.crystal.clear.sound.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
