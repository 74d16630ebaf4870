package com.crystal.clear.sound;

/**
 * Audio204203's jobs, as the launcher opens it: its playlist expands from the podcast feed.
 */
public class Audio204203Test extends ExpandableScreenJobs<Audio204203> {
    @Override
    int position() {
        return 2;
    }

    @Override
    String[] titles() {
        return new String[] {"Podcast and tones", "Tone D", "Tone F", "Chime", "Episode 1: rising", "Episode 2: falling"};
    }
}
