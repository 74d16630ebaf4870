package com.crystal.clear.sound;

/**
 * Resource tables that several views share.
 */
final class Res {
    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
