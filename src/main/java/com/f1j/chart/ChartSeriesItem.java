package com.f1j.chart;

import com.calnodor.util.Obj;

/**
 * The spec side of a series view: the series spec it shows, with lookups of its point specs, its
 * kind and its formatting source.
 */
abstract class ChartSeriesItem extends Obj {
    /**
     * Set by the view's update; null until then.
     */
    ChartSeriesSpec spec;

    /**
     * The options of cell index; a cell is selected when it has a region of its own.
     */
    abstract CellOptions getSpec(int index);

    /**
     * Needs a spec bound; there is no null check.
     */
    int getModelKind() {
        return this.spec.getKind();
    }

    /**
     * The chart data the spec belongs to.
     */
    abstract ChartSource getSource();
}
