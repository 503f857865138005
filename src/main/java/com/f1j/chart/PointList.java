package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.TextFormat;
import com.calnodor.util.Array;

/**
 * A list of plotted points, reused from one layout to the next. With one dimension only the
 * values are given and a point's position is its index; with two the position is an x value too,
 * and with three each point also has a base or size.
 *
 * The list also keeps the label points of the chart that differ from the defaults, with the text
 * format and font they default to.
 */
public class PointList extends Array {
    /**
     * These are the chart's label points, kept apart from the plotted points held in this list
     * itself.
     */
    public Array points = new Array();
    private int dimensions = 1;
    private TextFormat textFormat = new TextFormat();
    private Font2 font = new Font2();

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Keeps size points, each new one positioned at its index.
     */
    public void setSize(int size, boolean exact) {
        int old = getSize();
        super.setSize(size, exact);
        // Only the new slots get fresh points; existing points are kept.
        for (int i = old; i < size; i++) {
            setObject(i, new TrendPoint(i));
        }
        // With one dimension every position is reset to its index, reused points included, since
        // their x may hold an earlier value.
        if (this.dimensions == 1) {
            for (int i = 0; i < size; i++) {
                getPoint(i).x = i;
            }
        }
    }

    public TrendPoint getPoint(int i) {
        return (TrendPoint) getObject(i);
    }

    public PointValue getItem(int i) {
        return getPoint(i);
    }

    /**
     * Appends a point at x with value y.
     */
    public void add(double x, double y) {
        TrendPoint p = new TrendPoint(x);
        p.y = y;
        add(p);
    }

    /**
     * Orders the points by position; equal positions keep their order.
     */
    public void sort() {
        // This is an insertion sort. The strict > stops at equal positions, so ties keep their
        // order: positions 3, 1, 3 become 1, 3, 3 with the two 3s as before.
        for (int i = 1; i < this.size; i++) {
            TrendPoint p = getPoint(i);
            int j = i;
            while (j > 0 && getPoint(j - 1).x > p.x) {
                this.items[j] = this.items[j - 1];
                j--;
            }
            this.items[j] = p;
        }
    }

    public TextFormat getTextFormat() {
        return this.textFormat;
    }

    public Font2 getFont() {
        return this.font;
    }

    public int getPointCount() {
        return this.points.getSize();
    }

    public void removePoint(PointBase point) {
        this.points.remove(point);
    }

    /**
     * Drops the label points that were detached since.
     */
    public void invalidate() {
        // The loop walks backwards, so removing an entry leaves the indices still to visit
        // unchanged.
        for (int i = this.points.getSize(); i-- > 0;) {
            ChartContainer point = (ChartContainer) this.points.getObject(i);
            if (!point.isAttached()) {
                this.points.remove(point);
            }
        }
    }
}
