package com.f1j.chart;

/**
 * A text box of the chart: a title or the legend.
 */
public interface ChartTextObject extends ChartElementView {
}
