package com.f1j.chart;

import com.f1j.paint.Bounds2;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.paint.TextFormat;

/**
 * One axis of a series group: its line lies on the hit area, its values step along the line, and
 * grid lines cross the group rectangle of its owner layout.
 */
abstract class AxisView extends ValueScale {
    SeriesLayout owner;

    AxisView(SeriesLayout owner) {
        super(owner.chartContext);
        this.owner = owner;
    }

    abstract boolean supportsScaleType(int type);

    /** An axis has no indices to take. */
    public void readBounds(int[] indices) {
    }

    public boolean hasItems() {
        return this.isActive && this.hasItems;
    }

    /**
     * Where the axis line lies across its direction: x of a vertical axis, y of a horizontal one.
     */
    int getAxisPosition() {
        return this.flipped ? this.hitArea.left : this.hitArea.top;
    }

    public SeriesRenderer createScale() {
        return new Scale(this);
    }

    public AxisFrame createFrame() {
        return new AxisFrame(this);
    }

    public Bounds2 createFill() {
        return new Bounds2();
    }

    /** Where along the axis the label of value index lies. */
    int labelAt(int index) {
        return mapValue(index);
    }

    /** Where along the axis the major (end) or minor tick or grid line index lies. */
    int tickAt(int index, boolean end) {
        return mapValue(index);
    }

    /** Minor ticks and grid lines: one at every slot boundary. */
    int getMinorCount() {
        return getLength() + 1;
    }

    /**
     * The point on the axis line at the label of value index.
     */
    public void computeSlotAt(Point2 pt, int index) {
        placeAt(pt, labelAt(index));
    }

    private void placeAt(Point2 pt, int along) {
        if (this.centered) {
            pt.set(getAxisPosition(), along);
        } else {
            pt.set(along, getAxisPosition());
        }
    }

    /**
     * A grid line at index across the group rectangle. The second line of a pair (lft false) lies
     * half a unit further on.
     */
    public void computeSlot(Point2 pt1, Point2 pt2, int index, boolean lft, boolean end) {
        int along = lft ? tickAt(index, end) : mapValue(index + 0.5);
        BoundsRect b = this.owner.bounds;
        if (this.centered) {
            pt1.set(b.left, along);
            pt2.set(b.getRight(), along);
        } else {
            pt1.set(along, b.top);
            pt2.set(along, b.getBottom());
        }
    }

    public void computeSlotSide(Point2 pt, int index, boolean end) {
        placeAt(pt, tickAt(index, end));
    }

    public int getBarCount() {
        return 1;
    }

    /**
     * Paints the axis line, shifted by the clip origin.
     */
    public void paintData(DrawContext dc, Point2 clipOrigin) {
        Bounds2 b = this.hitArea;
        dc.lineSegment(b.left - clipOrigin.x, b.top - clipOrigin.y, b.right - clipOrigin.x, b.bottom - clipOrigin.y);
    }

    public boolean isClustered() {
        return this.dataSource != null;
    }

    public boolean isLabelled() {
        return !this.spec.hasNoItems();
    }

    public boolean isVisibleBar() {
        return this.stacked;
    }

    public boolean isInteractive() {
        return this.spec.isRenderable();
    }

    public boolean isAnimated() {
        return this.owner.isInverted(this);
    }

    public boolean isRightSided() {
        return this.flipped;
    }

    public void paintLabels(DrawContext dc, TextFormat format, boolean primaryView) {
        paintPoints(dc, format, primaryView);
    }

    /**
     * Label steps and label text of an axis: one label per value, and half a label of room at
     * either end of the axis.
     */
    static class Scale extends SeriesRenderer {
        Scale(ChartDataSeries series) {
            super(series);
        }

        int computeSize(int pitch) {
            return pitch / 2;
        }

        void paintSeries(DrawContext dc) {
            this.series.paintData(dc, new Point2(0, 0));
        }

        int getCount() {
            return 1;
        }

        /**
         * Labels, then the counts of the major ticks and grid lines (one every getLevel values)
         * and of the minor ones.
         */
        void layout(DrawContext dc) {
            super.layout(dc);
            AxisView axis = (AxisView) this.series;
            updateOffsets(axis.getLength() / Math.max(getScale().getLevel(), 1) + 1, axis.getMinorCount());
        }

        String getLabel() {
            return getChart().getResourceById(this.series.getKind());
        }

        /**
         * Lays the labels out one pitch apart along bounds, from its start.
         */
        void paintLabels(DrawContext dc, TextFormat tf, BoundsRect bounds, int pitch) {
            int n = this.series.getSize();
            for (int i = 0; i < n; i++) {
                BoundsRect item = this.series.getItem(i);
                if (this.series.centered) {
                    item.setPosition(bounds.left, bounds.getBottom() - (i + 1) * pitch);
                } else {
                    item.setPosition(bounds.left + i * pitch, bounds.top);
                }
            }
        }
    }
}
