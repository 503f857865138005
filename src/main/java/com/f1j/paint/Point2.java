package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * A point in integer coordinates.
 */
public class Point2 extends Obj {
    public int x;
    public int y;

    public Point2() {
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(int x, int y) {
        set(x, y);
    }

    public void copyFrom(Point2 p) {
        set(p.x, p.y);
    }

    /**
     * Compares only the coordinates, against a loose x and y rather than another point.
     */
    public boolean matches(int x, int y) {
        return this.x == x && this.y == y;
    }
}
