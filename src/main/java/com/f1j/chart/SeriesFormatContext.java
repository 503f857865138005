/*
 * A container in the chart's host whose changes send the chart a refresh with false.
 */
package com.f1j.chart;

public class SeriesFormatContext extends ChartContainer {
    private ChartData chart;

    SeriesFormatContext(ChartData chart) {
        super(chart.host);
        this.chart = chart;
    }

    void notifyChange() {
        this.chart.sendRefresh(false);
    }
}
