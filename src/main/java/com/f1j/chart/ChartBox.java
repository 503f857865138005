package com.f1j.chart;

/**
 * The plot frame of an axis group: its format and stored layout.
 */
public class ChartBox extends ChartContainer {
    public ChartBox(ChartModelImpl model) {
        super(model);
    }

    /**
     * The stored layout no longer matches what is drawn, so it is laid out again.
     */
    void recalc() {
        // Only the dirty flag changes; the stored rectangle stays as it is.
        this.layout.setDirty(true);
    }
}
