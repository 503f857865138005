/*
 * A format owned by one ChartData; its context is that chart's host, and every change invalidates
 * the chart with true.
 */
package com.f1j.chart;

public class ChartSeriesFormatter extends ChartFormatBase {
    private ChartData chart;

    ChartSeriesFormatter(ChartData chart) {
        this.chart = chart;
    }

    ChartModelImpl getContext() {
        return this.chart.host;
    }

    void onChanged() {
        this.chart.invalidate(true);
    }
}
