package com.crystal.clear.sound;

/**
 * When an interstitial helper runs its pending action: before the show attempt, right after it,
 * on resume, or on resume or pause.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_RESUME = 2;
    static final int ON_RESUME_OR_PAUSE = 3;

    private ActionTiming() {
    }
}
