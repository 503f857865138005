package com.f1j.chart;

import com.f1j.paint.DrawContext;

/**
 * A series view of a bar host: what the host calls on each of its series in its paint and
 * selection passes.
 */
abstract class BarItem extends ChartSeries3 {
    BarItem(ChartRenderer owner) {
        super(owner);
    }

    abstract void paintItems(DrawContext dc, ChartSelector ms);

    abstract void computeLabels(DrawContext dc);

    /**
     * Trend lines: painted with a context, hit tested without one.
     */
    void visit(DrawContext dc, ChartSelector ms) {
        paintItems(dc, ms);
    }

    void visitAfter(DrawContext dc, ChartSelector ms) {
        // Highlights are drawn in the host's later pass, over the items of every series.
        paintHighlight(dc, ms);
    }

    void paintItem(DrawContext dc) {
        paint(dc);
    }

    void handleItemSelect(ChartSelector ms) {
        // Hit handling runs before selection handling.
        handleHit(ms);
        handleSelect(ms);
    }

    void paintLabels(DrawContext dc) {
        computeLabels(dc);
    }
}
