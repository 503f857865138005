package com.f1j.paint;

/**
 * Two ints held together.
 */
public class IntPair {
    /**
     * Public and mutable fields with no relation kept between them.
     */
    public int x;
    public int y;

    public IntPair() {
    }

    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
