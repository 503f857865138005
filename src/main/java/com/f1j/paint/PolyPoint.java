package com.f1j.paint;

/**
 * A point in integer coordinates.
 */
public class PolyPoint {
    public int x;
    public int y;

    /**
     * Both coordinates start at 0.
     */
    public PolyPoint() {
    }

    public PolyPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
