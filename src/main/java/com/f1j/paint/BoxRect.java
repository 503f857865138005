package com.f1j.paint;

/**
 * One rectangle of a region, by its edges.
 */
public class BoxRect extends Bounds {
    public BoxRect() {
    }

    /**
     * Edges in the order left, top, right, bottom, handed on to Bounds unchanged.
     */
    public BoxRect(int left, int top, int right, int bottom) {
        super(left, top, right, bottom);
    }
}
