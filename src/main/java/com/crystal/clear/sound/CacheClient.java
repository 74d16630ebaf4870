package com.crystal.clear.sound;

/**
 * The type of the activities' cache-client field. Nothing uses its members, so it has none.
 */
public interface CacheClient {
}
