package com.f1j.chart;

/**
 * An axis of a group with the group settings that size the group within the plot.
 */
abstract class BarLayout extends BarSeriesFormat {
    /**
     * BarGroup.load sets this to the group's spec.
     */
    ChartGroupSpec settings;

    BarLayout(SeriesLayout owner) {
        super(owner);
    }
}
