package com.f1j.spreadsheet;

import com.f1j.chart.ChartModelImpl;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.ChartState;

/**
 * Writes a chart as the records ChartRecordParser reads, in their plainest form: the page
 * margins, the CHART record with the chart's size, and EOF.
 */
public class ChartRecordWriter {
    GRChart chart;
    DataWriter writer;
    boolean embedded;

    public ChartRecordWriter(GRChart gRChart, DataWriter dataWriter, boolean flag) {
        chart = gRChart;
        writer = dataWriter;
        embedded = flag;
    }

    void write() throws Exception {
        ChartModelImpl model = chart.chartView;
        ChartState page = model.pageSetup;
        writeDouble((short) 38, page.leftMargin);
        writeDouble((short) 39, page.rightMargin);
        writeDouble((short) 40, page.topMargin);
        writeDouble((short) 41, page.bottomMargin);

        // CHART: position and size in points as 16.16 fixed point; the size is kept in twips.
        BoundsRect bounds = model.getBounds();
        writer.beginRecord((short) 4098);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt((int) Math.round(bounds.width / 20.0 * 65536));
        writer.writeInt((int) Math.round(bounds.height / 20.0 * 65536));
        writer.endRecord();

        writer.beginRecord((short) 10);
        writer.endRecord();
    }

    private void writeDouble(short id, double value) throws Exception {
        writer.beginRecord(id);
        writer.writeDouble(value);
        writer.endRecord();
    }
}
