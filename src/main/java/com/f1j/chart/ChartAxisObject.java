package com.f1j.chart;

/**
 * An axis group of the chart data.
 */
public interface ChartAxisObject extends AxisObject {
}
