/*
 * Keeps the four edges of a rectangle as public ints, in either order, for hit-testing and for
 * conversion into a BoundsRect.
 */
package com.f1j.paint;

import com.f1j.math.Geometry;
import com.calnodor.util.Obj;

public class Bounds2
        extends Obj {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public boolean contains(int x, int y) {
        return Geometry.hitTest(this.left, this.top, this.right, this.bottom, x, y);
    }

    /**
     * Normalizes swapped edges, e.g. left 10 and right 4 give x 4 and width 6.
     */
    public BoundsRect fillRect(BoundsRect r) {
        r.setRect(Math.min(this.left, this.right), Math.min(this.top, this.bottom), Math.abs(this.right - this.left), Math.abs(this.bottom - this.top));
        return r;
    }

    public void set(int l, int t, int r, int b) {
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
    }

    public void setFromPoints(Point2 topLeft, Point2 bottomRight) {
        this.left = topLeft.x;
        this.top = topLeft.y;
        this.right = bottomRight.x;
        this.bottom = bottomRight.y;
    }
}
