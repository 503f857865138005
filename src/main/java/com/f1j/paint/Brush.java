package com.f1j.paint;

/**
 * Fill pattern helpers.
 */
public class Brush {
    /** The solid fill pattern. */
    public static final int SOLID = 1;

    /**
     * Whether a fill pattern keeps its colors the other way round in the other file types. None
     * is known to: they keep a solid fill's color in the foreground slot, which the cell format
     * reads into fillColor, the color the sheet paints and exports for a solid fill.
     */
    public static boolean swapsColors(int pattern) {
        // Every pattern answers false, so callers keep the foreground and background colors as
        // they were read.
        return false;
    }
}
