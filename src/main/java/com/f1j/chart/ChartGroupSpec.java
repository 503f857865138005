package com.f1j.chart;

/**
 * The settings of one chart group: its value axis, and its width as a share of the plot.
 */
interface ChartGroupSpec extends AxisObject {
    /**
     * Read as a share of the plot, not as pixels.
     */
    int getWidth();
}
