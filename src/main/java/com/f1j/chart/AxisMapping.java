package com.f1j.chart;

/**
 * Maps axis values to device pixels.
 */
interface AxisMapping {
    /**
     * The pixel of value along the axis; with clamp the result stays within the axis.
     */
    int toPixel(double value, boolean clamp);

    /** The number of values the axis spans. */
    int getLength();

    /** The axis length in pixels. */
    int getExtent();
}
