package com.f1j.chart;

/**
 * The legend box of a chart model.
 */
public class ChartLegend extends ChartLabelBase {
    ChartLegend(ChartModelImpl model) {
        super(model);
    }
}
