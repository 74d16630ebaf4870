package com.crystal.clear.sound;

/**
 * How a tapped track is played: streamed from its address, or downloaded to the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE list preference.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
