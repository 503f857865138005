package com.f1j.paint;

/**
 * A point in integer coordinates.
 */
public class ArrowPoint {
    public int x;
    public int y;

    public ArrowPoint() {
    }

    public ArrowPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
