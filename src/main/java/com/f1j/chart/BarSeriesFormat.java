package com.f1j.chart;

/**
 * An axis a bar series is placed along.
 */
abstract class BarSeriesFormat extends BarFormat {
    /**
     * The owner is the series layout this axis is placed in.
     */
    BarSeriesFormat(SeriesLayout owner) {
        super(owner);
    }
}
