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
    /**
     * The owner's bounds are the group rectangle that the grid lines cross.
     */
    SeriesLayout owner;
    /** The title of this axis, laid out beyond its labels. */
    final Title title = new Title(this);

    AxisView(SeriesLayout owner) {
        super(owner.chartContext);
        this.owner = owner;
    }

    abstract boolean supportsScaleType(int type);

    /** The axis type and its index within that type. */
    public void readBounds(int[] indices) {
        getExtentInto(indices);
    }

    /** Labels are sized, then the title is measured. */
    public void paintTitle(DrawContext dc) {
        super.paintTitle(dc);
        if (this.title.isVisible()) {
            this.title.renderScaled(dc, 78, 48);
        }
    }

    /** The room across the axis for the labels, and for the title beyond them when it shows. */
    public int mapIndex(int index) {
        if (!this.title.isVisible()) {
            return index;
        }
        // A centered (upright) axis needs the title's width across it, and a horizontal axis needs
        // its height.
        return index + (this.centered ? this.title.width : this.title.height);
    }

    public void paintAll(DrawContext dc) {
        super.paintAll(dc);
        // The title is placed after the frame is laid out, since it sits beside that frame.
        this.title.placeBeside(this.frame);
    }

    public void paintContent(DrawContext dc, ChartSelector hitInfo) {
        super.paintContent(dc, hitInfo);
        // The title is tested for hits after the axis content.
        this.title.dispatchHit(dc, hitInfo);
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
        // n slots have n + 1 boundaries, so 4 values give 5 minor lines.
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
            // On an upright axis x is fixed at the line, and along is the y.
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
        // A tick line sits on the index, while the second line of a pair is half a slot on. Index
        // 2 maps at 2.5.
        int along = lft ? tickAt(index, end) : mapValue(index + 0.5);
        BoundsRect b = this.owner.bounds;
        if (this.centered) {
            // The line runs across the whole group rectangle, from left to right.
            pt1.set(b.left, along);
            pt2.set(b.getRight(), along);
        } else {
            // The line runs across the whole group rectangle, from top to bottom.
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
        // The hit area holds the two ends of the line.
        dc.lineSegment(b.left - clipOrigin.x, b.top - clipOrigin.y, b.right - clipOrigin.x, b.bottom - clipOrigin.y);
    }

    public boolean isClustered() {
        return this.dataSource != null;
    }

    /**
     * Category and value axes carry labels whichever way they stand (their hasNoItems tells the
     * upright one, as isVertical does); the series axis only when the chart has depth.
     */
    public boolean isLabelled() {
        return this.spec.getTypeCode() != 2 || !this.spec.hasNoItems();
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
     * The title box of an axis (kind 6): drawn like the chart title, beside the frame of the axis
     * on the side of its labels and centred along the axis line.
     */
    static class Title extends TitleItem {
        private AxisView axis;

        Title(AxisView axis) {
            super(axis.context);
            this.axis = axis;
        }

        public ChartTextObject getLabelData() {
            return this.axis.spec.getTitle();
        }

        void placeBeside(BoundsRect box) {
            Bounds2 line = this.axis.hitArea;
            if (this.axis.centered) {
                // The title goes left or right of the frame by the side of the labels. It is
                // centred on the line by integer halving.
                this.left = this.axis.placeRight ? box.getRight() : box.left - this.width;
                this.top = (line.top + line.bottom - this.height) / 2;
            } else {
                this.left = (line.left + line.right - this.width) / 2;
                // The title goes above or below the frame by the side of the labels.
                this.top = this.axis.placeRight ? box.top - this.height : box.getBottom();
            }
            // The anchor follows the placed corner.
            this.anchorX = this.left;
            this.anchorY = this.top;
        }

        public void readBounds(int[] indices) {
            this.axis.getExtentInto(indices);
        }

        public String getName() {
            return this.axis.getName();
        }

        public short getKind() {
            return 6;
        }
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
            // This leaves half a pitch of room at each end. An odd pitch rounds down, so 25 gives
            // 12.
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
            // max keeps a level of 0 from dividing by zero. 10 values at level 2 give 6 major
            // lines.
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
                    // Upright labels stack upward from the bottom, and label 0 starts one pitch
                    // above it.
                    item.setPosition(bounds.left, bounds.getBottom() - (i + 1) * pitch);
                } else {
                    // Horizontal labels run rightward from the left edge, one pitch apart.
                    item.setPosition(bounds.left + i * pitch, bounds.top);
                }
            }
        }
    }
}
