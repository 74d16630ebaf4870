package com.crystal.clear.sound;

/**
 * Audio204209's jobs, as the launcher opens it: its playlist expands from the podcast feed.
 */
public class Audio204209Test extends ExpandableScreenJobs<Audio204209> {
    @Override
    int position() {
        return 3;
    }

    @Override
    String[] titles() {
        return new String[] {"Podcast and chimes", "Low tone", "High tone", "Bells", "Episode 1: rising", "Episode 2: falling"};
    }
}
