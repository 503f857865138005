package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FillOffset;
import com.f1j.paint.Point2;

/**
 * One group of a bar host: the series layout of the group with its axes as the host sees them.
 * format is the category axis, layout the value axis and altFormat the secondary value axis (the
 * value axis again when the group has none).
 */
class BarGroup extends SeriesLayout {
    BarFormat format;
    BarFormat layout;
    BarFormat altFormat;

    BarGroup(ChartRenderer owner) {
        super(owner);
        // The axis fields must follow the layout's axes, so they are bound here and again after
        // each change.
        bindAxes();
    }

    private void bindAxes() {
        this.format = (BarFormat) this.primaryAxis;
        this.layout = (BarFormat) this.secondaryAxis;
        // Without a tertiary axis, altFormat is the same object as the value axis, so it is set
        // whenever layout is.
        this.altFormat = hasTertiary() ? (BarFormat) this.tertiaryAxis : this.layout;
    }

    /**
     * A split group also draws the secondary value axis.
     */
    void setSplit(boolean split) {
        setTertiaryEnabled(split);
        // The axes are rebound because enabling the tertiary axis changes which axis altFormat
        // names.
        bindAxes();
    }

    void load(ChartGroupSpec spec) {
        updateFromSpec(spec);
        // The axes are bound before the cast, so the settings go to the new value axis.
        bindAxes();
        ((BarLayout) this.layout).settings = spec;
    }

    boolean isActive() {
        return this.primaryAxis != null && hasBothAxes();
    }

    void layout(DrawContext gc) {
        paintAll(gc);
    }

    void paintGroup(DrawContext gc, Bounds dimensions) {
        measureLayers(gc, dimensions);
    }

    void measureInto(BoundsRect into) {
        expandBounds(into);
    }

    /** Background, grid lines and axis lines. */
    void visit(DrawContext gc, ChartSelector picker) {
        paintLayers(gc, picker);
    }

    /** Drop lines, high-low lines and up-down bars. */
    void visitAfter(DrawContext gc, ChartSelector picker) {
        paintBars(gc, picker);
    }

    /** Axis labels and frames. */
    void visitLast(DrawContext gc, ChartSelector picker) {
        paintOverlay(gc, picker);
    }

    void layoutAt(int x, int y, int width, int height) {
        setRect(x, y, width, height);
        // The group and its bounds get the same box.
        this.bounds.setRect(x, y, width, height);
    }

    /**
     * Lays the axes out; the cursor keeps the largest plot start and the smallest plot end over
     * all groups.
     */
    void placeGroup(DrawContext gc, FillOffset cursor) {
        // Point2 carries the start and the length here. Start 10 and end 90 go in as 10 and 80.
        Point2 span = new Point2(cursor.start, cursor.end - cursor.start);
        layoutAll(gc, span);
        cursor.start = span.x;
        cursor.end = span.x + span.y;
    }

    void applyOffset(FillOffset cursor) {
        setBounds(new Point2(cursor.start, cursor.end - cursor.start));
    }
}
