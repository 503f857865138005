package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * A region: a set of rectangles that do not overlap.
 */
public class Rgn extends Obj {
    /**
     * Grows by doubling in append. Slots past count keep their Bounds for reuse, so only indexes
     * below count are valid.
     */
    private Bounds[] rects = new Bounds[4];
    private int count;

    public int getNrRects() {
        return count;
    }

    /**
     * Returns the stored Bounds itself, so a change to it changes the region.
     */
    public Bounds getRect(int i) {
        return rects[i];
    }

    public BoxRect getRect(short i) {
        Bounds b = rects[i];
        // Unlike getRect(int), this returns a copy that is detached from the region.
        return new BoxRect(b.left, b.top, b.right, b.bottom);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        count = 0;
    }

    private void append(int l, int t, int r, int b) {
        // Empty or inverted rectangles are dropped, so the region never holds one.
        if (r <= l || b <= t)
            return;
        if (count == rects.length) {
            Bounds[] n = new Bounds[count * 2];
            System.arraycopy(rects, 0, n, 0, count);
            rects = n;
        }
        if (rects[count] == null)
            rects[count] = new Bounds();
        rects[count++].set(l, t, r, b);
    }

    public void setRectRgn(int l, int t, int r, int b) {
        clear();
        append(l, t, r, b);
    }

    public void setRectRgn(Bounds b) {
        setRectRgn(b.left, b.top, b.right, b.bottom);
    }

    public void add(int l, int t, int r, int b) {
        if (r <= l || b <= t)
            return;
        // The new area is cut out first so that the rectangles never overlap.
        subtract(l, t, r, b);
        append(l, t, r, b);
    }

    public void add(Bounds b) {
        add(b.left, b.top, b.right, b.bottom);
    }

    public void add(Rgn rgn) {
        if (rgn == this)
            return;
        for (int i = 0; i < rgn.count; i++)
            add(rgn.rects[i]);
    }

    public void subtract(int l, int t, int r, int b) {
        if (r <= l || b <= t)
            return;
        // Copies first, because append below refills the very Bounds objects that hold the old
        // rectangles.
        Bounds[] old = new Bounds[count];
        for (int i = 0; i < count; i++)
            old[i] = new Bounds(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
        clear();
        for (int i = 0; i < old.length; i++) {
            Bounds o = old[i];
            if (!o.overlaps(l, t, r, b)) {
                append(o.left, o.top, o.right, o.bottom);
                continue;
            }
            // Splits an overlapped rectangle into bands: above the cut, below it, then left and
            // right of it within its rows. Example: 0,0,10,10 minus 3,3,6,6 gives 0,0,10,3;
            // 0,6,10,10; 0,3,3,6 and 6,3,10,6.
            int top = Math.max(o.top, t), bottom = Math.min(o.bottom, b);
            append(o.left, o.top, o.right, top);
            append(o.left, bottom, o.right, o.bottom);
            append(o.left, top, Math.max(o.left, l), bottom);
            append(Math.min(o.right, r), top, o.right, bottom);
        }
    }

    public void subtract(Bounds b) {
        subtract(b.left, b.top, b.right, b.bottom);
    }

    public void intersect(int l, int t, int r, int b) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            Bounds o = rects[i];
            // Clips in place. Kept rectangles are swapped to the front, so emptied Bounds stay in
            // the array for reuse.
            o.set(Math.max(o.left, l), Math.max(o.top, t), Math.min(o.right, r), Math.min(o.bottom, b));
            if (!o.isEmpty()) {
                rects[i] = rects[n];
                rects[n++] = o;
            }
        }
        count = n;
    }

    public void intersect(Bounds b) {
        intersect(b.left, b.top, b.right, b.bottom);
    }

    public void copy(Rgn rgn) {
        if (rgn == this)
            return;
        clear();
        for (int i = 0; i < rgn.count; i++) {
            Bounds b = rgn.rects[i];
            append(b.left, b.top, b.right, b.bottom);
        }
    }

    /** Keeps the parts that lie in exactly one of the two regions. */
    public void xor(Rgn rgn) {
        Rgn other = new Rgn();
        other.copy(rgn);
        // other loses this region's area before this region loses rgn's, so both subtractions work
        // on the original shapes.
        for (int i = 0; i < count; i++)
            other.subtract(rects[i]);
        for (int i = 0; i < rgn.count; i++)
            subtract(rgn.rects[i]);
        add(other);
    }

    public void offset(int dx, int dy) {
        for (int i = 0; i < count; i++)
            rects[i].offset(dx, dy);
    }

    /** Sets box to the smallest rectangle that holds the region. */
    public void getRgnBox(Bounds box) {
        // An empty region gives an empty box at the origin.
        if (count == 0) {
            box.set(0, 0, 0, 0);
            return;
        }
        box.copyFrom(rects[0]);
        for (int i = 1; i < count; i++) {
            Bounds b = rects[i];
            box.set(Math.min(box.left, b.left), Math.min(box.top, b.top), Math.max(box.right, b.right), Math.max(box.bottom, b.bottom));
        }
    }
}
