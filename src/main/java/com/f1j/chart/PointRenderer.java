package com.f1j.chart;

import com.f1j.paint.DrawContext;
import com.calnodor.util.Obj;

/**
 * Draws one trend line of a series as a chain of segments, kept in a point series so the segments
 * can be painted and hit tested like other marker lines.
 */
class PointRenderer extends Obj {
    LabelSpec spec;
    private PointSeries lines;
    /**
     * The number of points the trend was computed with; 0 or less disables painting.
     */
    private int resolution;

    PointRenderer(ChartRenderer owner) {
        this.lines = new PointSeries(owner, 14, (short) 15, true, false);
    }

    void setSpec(LabelSpec spec) {
        this.spec = spec;
        this.lines.setModel(spec);
    }

    /**
     * Sets the number of segments; resolution is the number of points the trend was computed
     * with.
     */
    void setPointCount(int count, int resolution) {
        this.resolution = resolution;
        // A negative count gives no segments.
        this.lines.setCount(Math.max(count, 0));
    }

    void setPointBounds(int j, int x1, int y1, int x2, int y2) {
        this.lines.setPointBounds(j, x1, y1, x2, y2);
    }

    /**
     * Paints the segments, or hit tests them when there is no context.
     */
    void paintHighlight(DrawContext dc, ChartSelector ms) {
        // Without a resolution nothing is painted or hit tested, even when segments are set.
        if (this.resolution > 0) {
            this.lines.visit(dc, ms);
        }
    }
}
