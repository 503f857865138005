package com.f1j.chart;

/**
 * A point of a plotted value list; a trend line fills in x and y.
 */
public class TrendPoint extends PlotPoint {
    /**
     * x is fixed at creation; y stays 0 until it is filled in.
     */
    TrendPoint(double x) {
        this.x = x;
    }
}
