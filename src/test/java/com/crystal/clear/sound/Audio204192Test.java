package com.crystal.clear.sound;

/**
 * Audio204192's jobs, as the launcher opens it.
 */
public class Audio204192Test extends ScreenJobs<Audio204192> {
    @Override
    int position() {
        return 0;
    }

    @Override
    String[] titles() {
        return new String[] {"Tones", "Tone A", "Tone C", "Chime"};
    }
}
