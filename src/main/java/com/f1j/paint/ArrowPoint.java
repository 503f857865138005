package com.f1j.paint;

/**
 * A corner of an arrow head.
 */
public class ArrowPoint extends Point2 {
    public ArrowPoint() {
    }

    /**
     * x and y go to Point2 unchanged; nothing is added.
     */
    public ArrowPoint(int x, int y) {
        super(x, y);
    }
}
