package com.f1j.chart;

import com.f1j.paint.PenStyle;

/**
 * Read access to the format of a chart part.
 */
public interface ChartContainerProps {
    /**
     * For ChartContainer, the pen that its line keeps in step.
     */
    PenStyle getPen();
}
