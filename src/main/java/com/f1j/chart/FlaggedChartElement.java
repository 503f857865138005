/*
 * Adds a public boolean enabled flag to a cell region built from a series.
 */
package com.f1j.chart;

public class FlaggedChartElement extends CellRegion {

    public boolean enabled;

    public FlaggedChartElement(ChartSeries3 series) {
        super(series);
    }
}
