package com.f1j.math;

/**
 * Small helpers for drawing and hit testing chart data points.
 */
public class DataIcon {
    /** How near, in pixels, a click must be to a line to hit it. */
    public static final int HIT_TOLERANCE = 3;

    /**
     * Segment ends count, and a point exactly 3 pixels away still hits.
     */
    public static boolean hitSegment(int x1, int y1, int x2, int y2, int x, int y) {
        return Geometry.isNearSegment(x1, y1, x2, y2, x, y, HIT_TOLERANCE);
    }

    /** Half of v, rounded. */
    public static double roundHalf(double v) {
        // Halves round up: 5 gives 3, -5 gives -2.
        return Math.floor(v / 2 + 0.5);
    }

    public static int clampRange(int min, int v, int max) {
        return v < min ? min : v > max ? max : v;
    }
}
