package com.f1j.chart;

/**
 * The text box the model serves through getAxesModel, which the title view draws. The legend
 * itself, with its entries and placement, is the model's dataTable series.
 */
public class ChartLegend extends ChartLabelBase {
    ChartLegend(ChartModelImpl model) {
        super(model);
    }

    /** The chart title's text is the first cell of the data source's title slot. */
    void refreshLabel() {
        // Looked up each time the text is formatted, so a changed header shows at once.
        this.label = getParentModel().getHeader();
    }
}
