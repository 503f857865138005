package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.Bounds2;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintFormat;
import com.f1j.paint.Point2;

/**
 * The frame of an axis: its line with the tick marks, and the box around line and labels.
 */
class AxisFrame extends BoundsRect {
    private ChartDataSeries series;
    private int tickLength;

    AxisFrame(ChartDataSeries series) {
        this.series = series;
    }

    /**
     * Tick marks need room on the side the labels are on.
     */
    void measureSize(DrawContext dc, Bounds rt) {
        // An inactive axis takes no room.
        if (!this.series.isActive) {
            return;
        }
        // The length is kept for layout, which widens the box by the same amount.
        this.tickLength = this.series.measureOffset(dc, this.series.centered);
        // A centered axis runs up and down (its x is fixed in AxisView.placeAt), so its ticks take
        // room left or right. Otherwise they take room above or below.
        if (this.series.centered) {
            if (this.series.placeRight) {
                rt.right = Math.max(rt.right, this.tickLength);
            } else {
                rt.left = Math.max(rt.left, this.tickLength);
            }
        } else if (this.series.placeRight) {
            rt.top = Math.max(rt.top, this.tickLength);
        } else {
            rt.bottom = Math.max(rt.bottom, this.tickLength);
        }
    }

    /**
     * The box takes in the axis line, the tick marks and every label.
     */
    void layout(DrawContext dc) {
        Bounds2 line = this.series.hitArea;
        int t = this.tickLength;
        // min and abs allow a line drawn in either direction. The box grows by the tick length on
        // every side.
        setRect(Math.min(line.left, line.right) - t, Math.min(line.top, line.bottom) - t,
                Math.abs(line.right - line.left) + 2 * t, Math.abs(line.bottom - line.top) + 2 * t);
        for (int i = this.series.getSize(); --i >= 0;) {
            union(this.series.getItem(i));
        }
    }

    void addBoundsTo(BoundsRect area) {
        // An empty frame is skipped so that it does not stretch the area.
        if (this.series.isActive && !isEmpty()) {
            area.union(this);
        }
    }

    /**
     * Draws the axis line, or with no context selects the axis when the point is on its frame.
     */
    void paint(DrawContext dc, ChartSelector selector) {
        if (!this.series.isActive || !this.series.hasData) {
            return;
        }
        if (dc == null) {
            // Without a context only a hit inside the frame marks the axis, and only while a point
            // is being tested.
            if (!selector.isNone() && containsPoint(selector.hitX, selector.hitY)) {
                selector.setPending(this.series);
            }
        } else {
            // The line takes the axis' own line format, not the pen the series last drew with.
            PaintFormat line = this.series.spec.getFormat();
            dc.setLineAttributes(line.getPattern(), line.getWeight(), line.getColor());
            this.series.paintData(dc, new Point2(0, 0));
        }
    }
}
