/*
 * Stores a polygon as parallel x and y arrays with a count of used entries, growing them as points
 * are appended. Its bounding rectangle is recomputed into one cached BoundsRect on each getBounds
 * call and is shifted along by translate. contains uses that box as a quick reject before the
 * exact point-in-polygon test.
 */
package com.f1j.paint;

import com.f1j.math.Geometry;
import com.calnodor.util.Obj;

public class PolygonData
        extends Obj {
    public int[] xs;
    public int[] ys;
    public int count;
    /**
     * Reused by each computeBounds call, so a rectangle returned earlier changes when bounds are
     * read again or the polygon is translated.
     */
    private BoundsRect bounds;

    /**
     * Starts with capacity 4 and no points.
     */
    public PolygonData() {
        this.xs = new int[4];
        this.ys = new int[4];
    }

    public PolygonData(int size) {
        // count is set to the size, so the entries start as zero points and add appends after
        // them.
        this.count = size;
        this.xs = new int[this.count];
        this.ys = new int[this.count];
    }

    /**
     * The arrays are exactly count long, so the first add afterwards grows them.
     */
    public PolygonData(int[] xs, int[] ys, int count) {
        this(count);
        System.arraycopy(xs, 0, this.xs, 0, this.count);
        System.arraycopy(ys, 0, this.ys, 0, this.count);
    }

    public PolygonData(PolygonData copy) {
        this(copy.xs, copy.ys, copy.count);
    }

    public void appendAll(PolygonData other) {
        for (int i = 0; i < other.count; ++i) {
            this.add(other.xs[i], other.ys[i]);
        }
    }

    public void addRect(BoundsRect rect) {
        // Adds the corners in the order top-left, top-right, bottom-right, bottom-left.
        this.add(rect.left, rect.top);
        this.add(rect.getRight(), rect.top);
        this.add(rect.getRight(), rect.getBottom());
        this.add(rect.left, rect.getBottom());
    }

    public void add(int x, int y) {
        if (this.count == this.xs.length) {
            // A full array doubles in capacity, e.g. from 4 to 8, keeping the used entries.
            int[] newXs = new int[this.count * 2];
            System.arraycopy(this.xs, 0, newXs, 0, this.count);
            this.xs = newXs;
            int[] newYs = new int[this.count * 2];
            System.arraycopy(this.ys, 0, newYs, 0, this.count);
            this.ys = newYs;
        }
        this.xs[this.count] = x;
        this.ys[this.count] = y;
        ++this.count;
    }

    public boolean contains(int x, int y) {
        return this.getBounds().containsPoint(x, y) && Geometry.pointInPolygon(this.xs, this.ys, this.count, x, y, false);
    }

    public boolean equalsPoints(PolygonData other) {
        if (this.count != other.count) {
            return false;
        }
        for (int i = 0; i < this.count; ++i) {
            // Vertices are compared in order, so the same corners starting at a different vertex
            // are not equal.
            if (this.xs[i] == other.xs[i] && this.ys[i] == other.ys[i]) continue;
            return false;
        }
        return true;
    }

    public BoundsRect getBounds() {
        return this.computeBounds();
    }

    public void copyFrom(PolygonData other) {
        // count is reset before reading, so passing this same object empties it.
        this.count = 0;
        this.appendAll(other);
    }

    public void setFromRect(BoundsRect rect) {
        this.count = 0;
        this.addRect(rect);
    }

    public void translate(int dx, int dy) {
        int i = this.count;
        while (i-- > 0) {
            this.xs[i] = this.xs[i] + dx;
            this.ys[i] = this.ys[i] + dy;
        }
        if (this.bounds != null) {
            this.bounds.translate(dx, dy);
        }
    }

    private BoundsRect computeBounds() {
        // With count 0 the loop does not run and the extremes keep these starting values.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < this.count; ++i) {
            int ptX = this.xs[i];
            minX = Math.min(minX, ptX);
            maxX = Math.max(maxX, ptX);
            int ptY = this.ys[i];
            minY = Math.min(minY, ptY);
            maxY = Math.max(maxY, ptY);
        }
        if (this.bounds == null) {
            this.bounds = new BoundsRect();
        }
        this.bounds.setRect(minX, minY, maxX - minX, maxY - minY);
        return this.bounds;
    }
}
