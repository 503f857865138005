package com.f1j.paint;

/**
 * A point in integer coordinates.
 */
public class IntPoint {
    public int x;
    public int y;

    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Changes this point in place, so every holder of the object sees the change.
     */
    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
