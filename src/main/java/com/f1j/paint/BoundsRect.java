package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * Rectangle stored as left, top, width and height; right and bottom are derived and lie just
 * outside it.
 */
public class BoundsRect extends Obj
{
    public int left;
    public int top;
    public int height;
    public int width;
    
    public BoundsRect() {
        super();
        this.setRect(0, 0, 0, 0);
    }
    
    public BoundsRect(final int left, final int top, final int width, final int height) {
        super();
        this.setRect(left, top, width, height);
    }
    
    public BoundsRect(final BoundsRect boundsRect) {
        super();
        this.copyRect(boundsRect);
    }
    
    /**
     * Empty or negative rectangles are not skipped, so a zero-size rectangle at the origin
     * stretches the union to (0,0).
     */
    public void union(final BoundsRect boundsRect) {
        final int min = Math.min(this.left, boundsRect.left);
        final int max = Math.max(this.left + this.width, boundsRect.left + boundsRect.width);
        final int min2 = Math.min(this.top, boundsRect.top);
        final int max2 = Math.max(this.top + this.height, boundsRect.top + boundsRect.height);
        this.left = min;
        this.top = min2;
        this.width = max - min;
        this.height = max2 - min2;
    }
    
    public final int getBottom() {
        return this.top + this.height;
    }
    
    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are outside,
     * and a width of 0 contains nothing.
     */
    public boolean containsPoint(final int n, final int n2) {
        return n >= this.left && n - this.left < this.width && n2 >= this.top && n2 - this.top < this.height;
    }
    
    /**
     * Tests the other rectangle's centre point, not a corner.
     */
    public boolean containsCorner(final BoundsRect boundsRect) {
        return this.containsPoint(boundsRect.getCenterX(), boundsRect.getCenterY());
    }
    
    public void setFrom(final BoundsRect boundsRect) {
        this.copyRect(boundsRect);
    }
    
    public PolygonData toRectCopy() {
        final PolygonData polygonData = new PolygonData();
        polygonData.setFromRect(this);
        return polygonData;
    }
    
    public boolean equalsRect(final BoundsRect boundsRect) {
        return this.left == boundsRect.left && this.top == boundsRect.top && this.width == boundsRect.width && this.height == boundsRect.height;
    }
    
    /**
     * Zero when the spans overlap or touch. For example, this at left 0 with width 10 and the
     * other at left 15 give 5.
     */
    public int horizontalGap(final BoundsRect boundsRect) {
        int n;
        if (boundsRect.left > this.getRight()) {
            n = boundsRect.left - this.getRight();
        }
        else if (this.left > boundsRect.getRight()) {
            n = this.left - boundsRect.getRight();
        }
        else {
            n = 0;
        }
        return n;
    }
    
    public int verticalGap(final BoundsRect boundsRect) {
        int n;
        if (boundsRect.top > this.getBottom()) {
            n = boundsRect.top - this.getBottom();
        }
        else if (this.top > boundsRect.getBottom()) {
            n = this.top - boundsRect.getBottom();
        }
        else {
            n = 0;
        }
        return n;
    }
    
    /**
     * Grows by n on both left and right and by n2 on both top and bottom; negative values shrink
     * it.
     */
    public void inflate(final int n, final int n2) {
        this.left -= n;
        this.top -= n2;
        this.width += n * 2;
        this.height += n2 * 2;
    }
    
    /**
     * Integer division truncates, so a width of 5 gives 2 and getCenterX lies left of the exact
     * centre.
     */
    public int getHalfWidth() {
        return this.width / 2;
    }
    
    public int getHalfHeight() {
        return this.height / 2;
    }
    
    /**
     * The result is stored even when empty, so width or height may turn negative. The return value
     * reports whether any area remains.
     */
    public boolean intersect(final BoundsRect boundsRect) {
        final int max = Math.max(this.left, boundsRect.left);
        final int min = Math.min(this.getRight(), boundsRect.getRight());
        final int max2 = Math.max(this.top, boundsRect.top);
        final int min2 = Math.min(this.getBottom(), boundsRect.getBottom());
        this.setRect(max, max2, min - max, min2 - max2);
        return this.width > 0 && this.height > 0;
    }
    
    /**
     * Bounds holds margins here: left and top move the origin inward, while right and bottom only
     * reduce the size.
     */
    public void insetBy(final Bounds bounds) {
        this.shrinkLeft(bounds.left);
        this.shrinkTop(bounds.top);
        this.width -= bounds.right;
        this.height -= bounds.bottom;
    }
    
    public boolean intersects(final BoundsRect boundsRect) {
        return this.overlaps(boundsRect.left, boundsRect.top, boundsRect.width, boundsRect.height);
    }
    
    /**
     * Uses strict comparisons, so rectangles that only share an edge do not overlap.
     */
    public boolean overlaps(final int n, final int n2, final int n3, final int n4) {
        return n + n3 > this.left && n2 + n4 > this.top && n < this.getRight() && n2 < this.getBottom();
    }
    
    public boolean isEmpty() {
        return this.width <= 0 || this.height <= 0;
    }
    
    public final int getCenterX() {
        return this.left + this.getHalfWidth();
    }
    
    public final int getCenterY() {
        return this.top + this.getHalfHeight();
    }
    
    public void shrinkLeft(final int n) {
        this.left += n;
        this.width -= n;
    }
    
    public void shrinkTop(final int n) {
        this.top += n;
        this.height -= n;
    }
    
    public final int getRight() {
        return this.left + this.width;
    }
    
    public void setRect(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    public void copyRect(final BoundsRect boundsRect) {
        this.setRect(boundsRect.left, boundsRect.top, boundsRect.width, boundsRect.height);
    }
    
    public void setPosition(final int left, final int top) {
        this.left = left;
        this.top = top;
    }
    
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public void translate(final int left, final int top) {
        this.left += left;
        this.top += top;
    }
    
    public String toString() {
        return super.toString();
    }

    /** Sets the position and size. */
    public void setBounds(int left, int top, int width, int height) {
        this.setRect(left, top, width, height);
    }

    public void copyFrom(final BoundsRect boundsRect) {
        this.setFrom(boundsRect);
    }

    public boolean isSame(final BoundsRect boundsRect) {
        return this.equalsRect(boundsRect);
    }
}
