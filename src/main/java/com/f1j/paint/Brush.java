package com.f1j.paint;

/**
 * Fill pattern helpers.
 */
public class Brush {
    /** The solid fill pattern. */
    public static final int SOLID = 1;

    /**
     * Whether a fill pattern keeps its colors the other way round in old files: the solid pattern
     * paints with the background color there.
     */
    public static boolean swapsColors(int pattern) {
        return pattern == SOLID;
    }
}
