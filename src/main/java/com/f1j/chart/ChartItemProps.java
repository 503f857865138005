package com.f1j.chart;

/**
 * Format access shared by data labels and data points.
 */
public interface ChartItemProps extends ChartContainerProps {
}
