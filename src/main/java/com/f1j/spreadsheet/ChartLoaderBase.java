package com.f1j.spreadsheet;

import com.f1j.chart.ChartData;
import com.f1j.chart.ChartLayout;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.DataLabel;
import com.f1j.paint.Palette;

/**
 * State shared by the chart record readers: the chart being loaded, its model and plot, the
 * book's palette for colour lookups, and the stream flags that the reader sets.
 */
public class ChartLoaderBase {
    GRChart grChart;
    ChartModelImpl model;
    ChartData plot;
    BookImpl book;
    Palette cellMap;
    boolean embedded;
    /**
     * Both start false here for the reader to set.
     */
    boolean pageFlag;
    boolean legacyFormat;

    public ChartLoaderBase(GRChart gRChart, boolean flag) {
        grChart = gRChart;
        // Taken from the chart once, here, so a later change on the chart does not reach these
        // fields.
        model = gRChart.chartView;
        plot = model.series;
        book = gRChart.getBook();
        cellMap = book.getPalette();
        embedded = flag;
    }

    /** A fresh text label of the chart being loaded. */
    DataLabel createDataLabel() {
        return new DataLabel(model);
    }

    ChartLayout createLayout() {
        return new ChartLayout();
    }
}
