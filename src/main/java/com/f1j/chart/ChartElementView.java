package com.f1j.chart;

import com.calnodor.util.F1Exception;

/**
 * A text box of the chart that can be shown or hidden, placed by a stored layout and formatted.
 */
public interface ChartElementView extends ChartElement {
    /** A new format object holding the current format. */
    Format createFormat();

    /**
     * The counterpart of createFormat: applies a format such as one made there.
     */
    void loadFormat(Format format) throws F1Exception;
}
