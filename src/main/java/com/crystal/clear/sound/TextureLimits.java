package com.crystal.clear.sound;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout last read it;
 * 0 until it has been read.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
