/*
 * Keeps an integer rectangle as a top-left corner plus width and height, with the geometry done on
 * it: union, intersection, point and overlap tests, gaps, inflating and insetting. Right and
 * bottom are never stored; getRight and getBottom derive them as left + width and top + height, so
 * those edges are exclusive in the containment and overlap tests. The fields are public and no
 * method checks sizes, so width or height can become zero or negative, which isEmpty then reports
 * as empty.
 */
package com.f1j.paint;

import com.calnodor.util.Obj;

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
     * Compares far edges rather than sizes to get the smallest box covering both: (0,0,10,10) with
     * (5,5,10,10) gives right and bottom 15, so width and height 15. An empty argument still pulls
     * the result toward its corner.
     */
    public void union(final BoundsRect boundsRect) {
        final int left = Math.min(this.left, boundsRect.left);
        final int right = Math.max(this.left + this.width, boundsRect.left + boundsRect.width);
        final int top = Math.min(this.top, boundsRect.top);
        final int bottom = Math.max(this.top + this.height, boundsRect.top + boundsRect.height);
        this.left = left;
        this.top = top;
        this.width = right - left;
        this.height = bottom - top;
    }
    
    public final int getBottom() {
        return this.top + this.height;
    }
    
    /**
     * Left and top are inclusive, right and bottom exclusive: with left 10 and width 5, x 10 to 14
     * is inside and 15 is not. Subtracting before comparing means a zero or negative width
     * contains nothing.
     */
    public boolean containsPoint(final int x, final int y) {
        return x >= this.left && x - this.left < this.width && y >= this.top && y - this.top < this.height;
    }
    
    /**
     * Tests the argument's center, found by integer halving, against this rectangle.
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
     * Zero when the x ranges touch or overlap, otherwise the empty space between them. With this
     * at left 0 and width 10 and the other at left 25, the result is 25 - 10 = 15. Each branch
     * subtracts the nearer edge from the farther, so the result is never negative.
     */
    public int horizontalGap(final BoundsRect boundsRect) {
        int gap;
        if (boundsRect.left > this.getRight()) {
            gap = boundsRect.left - this.getRight();
        }
        else if (this.left > boundsRect.getRight()) {
            gap = this.left - boundsRect.getRight();
        }
        else {
            gap = 0;
        }
        return gap;
    }
    
    /**
     * Same rule as horizontalGap, applied to top and bottom.
     */
    public int verticalGap(final BoundsRect boundsRect) {
        int gap;
        if (boundsRect.top > this.getBottom()) {
            gap = boundsRect.top - this.getBottom();
        }
        else if (this.top > boundsRect.getBottom()) {
            gap = this.top - boundsRect.getBottom();
        }
        else {
            gap = 0;
        }
        return gap;
    }
    
    /**
     * Grows by dx on both left and right and by dy on both top and bottom; negative values shrink
     * it.
     */
    public void inflate(final int dx, final int dy) {
        this.left -= dx;
        this.top -= dy;
        this.width += dx * 2;
        this.height += dy * 2;
    }
    
    public int getHalfWidth() {
        return this.width / 2;
    }
    
    public int getHalfHeight() {
        return this.height / 2;
    }
    
    /**
     * When the two do not meet, the stored size is left zero or negative rather than reset:
     * (0,0,10,10) with (20,0,5,5) leaves left 20, width 10 - 20 = -10 and height 5, and the method
     * returns false.
     */
    public boolean intersect(final BoundsRect boundsRect) {
        final int left = Math.max(this.left, boundsRect.left);
        final int right = Math.min(this.getRight(), boundsRect.getRight());
        final int top = Math.max(this.top, boundsRect.top);
        final int bottom = Math.min(this.getBottom(), boundsRect.getBottom());
        this.setRect(left, top, right - left, bottom - top);
        return this.width > 0 && this.height > 0;
    }
    
    /**
     * Each Bounds field is read as an inset distance, not a coordinate: left and top move in
     * through the shrink calls, and taking right and bottom off the size moves the far edges in by
     * those amounts.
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
     * Strict comparisons mean rectangles that only share an edge do not overlap: one ending at x
     * 10 and one starting at x 10 give false.
     */
    public boolean overlaps(final int left, final int top, final int width, final int height) {
        return left + width > this.left && top + height > this.top && left < this.getRight() && top < this.getBottom();
    }
    
    public boolean isEmpty() {
        return this.width <= 0 || this.height <= 0;
    }
    
    /**
     * Integer halving truncates, so a width of 5 from left 0 gives a center of 2.
     */
    public final int getCenterX() {
        return this.left + this.getHalfWidth();
    }
    
    public final int getCenterY() {
        return this.top + this.getHalfHeight();
    }
    
    /**
     * The right edge stays fixed; a negative delta grows the rectangle leftward.
     */
    public void shrinkLeft(final int delta) {
        this.left += delta;
        this.width -= delta;
    }
    
    public void shrinkTop(final int delta) {
        this.top += delta;
        this.height -= delta;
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
    
    /**
     * Despite the parameter names these are offsets added to the corner; the size does not change.
     */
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
