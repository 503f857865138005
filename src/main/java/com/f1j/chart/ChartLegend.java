package com.f1j.chart;

/**
 * The legend box of a chart model.
 */
public class ChartLegend extends ChartLabelBase {
    /** Where the legend sits: bottom, corner, top, right or left, as stored in the file. */
    public short position;
    /** The entries run vertically. */
    public boolean vertical;

    ChartLegend(ChartModelImpl model) {
        super(model);
    }

    public void setPosition(short position) {
        this.position = position;
    }
}
