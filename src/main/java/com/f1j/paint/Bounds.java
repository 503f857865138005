package com.f1j.paint;

/**
 * A rectangle held by its four edges; right and bottom lie just outside it.
 */
public class Bounds extends Extent {
    /**
     * right and bottom are exclusive, so the width is right - left.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds() {
    }

    public Bounds(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setEdges(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void setCoords(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void setRect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    /** Sets the rectangle from its position and size. */
    public void setBounds(int x, int y, int width, int height) {
        set(x, y, x + width, y + height);
    }

    /** Moves the rectangle to x, y keeping its size. */
    public void setPosition(int x, int y) {
        set(x, y, x + getWidth(), y + getHeight());
    }

    /**
     * BoundsRect gives position and size; they are turned into edges here.
     */
    public void setFromRect(BoundsRect r) {
        set(r.left, r.top, r.left + r.width, r.top + r.height);
    }

    public void copyFrom(Bounds b) {
        set(b.left, b.top, b.right, b.bottom);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public boolean isEmpty() {
        // Zero width or height counts as empty, and so do edges crossed by intersect.
        return right <= left || bottom <= top;
    }

    public boolean contains(int x, int y) {
        // Half-open: a point on right or bottom is outside.
        return x >= left && x < right && y >= top && y < bottom;
    }

    public boolean contains(Bounds b) {
        return b.left >= left && b.right <= right && b.top >= top && b.bottom <= bottom;
    }

    /** Whether the rectangle from (l, t) to (r, b) lies wholly inside. */
    public boolean contains(int l, int t, int r, int b) {
        return l >= left && r <= right && t >= top && b <= bottom;
    }

    public boolean overlaps(int l, int t, int r, int b) {
        // Touching rectangles, where r equals left, do not overlap.
        return l < right && r > left && t < bottom && b > top;
    }

    public boolean intersects(Bounds b) {
        return overlaps(b.left, b.top, b.right, b.bottom);
    }

    /** Clips this rectangle to b; returns whether anything is left. */
    public boolean intersect(Bounds b) {
        // Clips in place even when nothing is left: [0,0,10,10] with [5,5,20,20] gives
        // [5,5,10,10], while with [20,20,30,30] it gives the empty [20,20,10,10].
        left = Math.max(left, b.left);
        top = Math.max(top, b.top);
        right = Math.min(right, b.right);
        bottom = Math.min(bottom, b.bottom);
        return !isEmpty();
    }

    public boolean intersectWith(Bounds b) {
        return intersect(b);
    }

    public void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    public void inflate(int dx, int dy) {
        // Each side moves, so the width grows by 2 * dx; negative values shrink it.
        left -= dx;
        right += dx;
        top -= dy;
        bottom += dy;
    }

    public String toString() {
        return "[" + left + "," + top + "," + right + "," + bottom + "]";
    }

    public void setLocation(int x, int y) {
        setPosition(x, y);
    }
}
