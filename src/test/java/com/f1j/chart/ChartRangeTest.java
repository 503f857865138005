package com.f1j.chart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;

/** A chart added over a range of numbers with labels takes its series from that range. */
public class ChartRangeTest extends BehindTrialCheck {
    /** Two series, North and South, over three quarters, charted from A1:C4. */
    public static GRChart chartOverRange(JBook book) throws Exception {
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        for (int r = 1; r <= 3; r++) {
            book.setText(r, 0, "Q" + r);
            book.setNumber(r, 1, r * 10);
            book.setNumber(r, 2, r * 5 + 1);
        }
        book.setSelection("A1:C4");
        GRChart chart = (GRChart) book.addObject(GRObject.eChart, 4, 1, 10, 15);
        chart.setLinkRange(book.getSelection(), false);
        return chart;
    }

    static double[] values(GRChart chart, int series) {
        ChartSeries2 s = (ChartSeries2) chart.getModel().getSeriesContainerChecked().getSeries(series);
        double[] v = new double[s.getSize3()];
        for (int i = 0; i < v.length; i++)
            v[i] = s.getSeriesData(i).getRawValue();
        return v;
    }

    @Test
    public void seriesHoldTheRangesValues() throws Exception {
        GRChart chart = chartOverRange(new JBook());
        assertEquals(2, chart.getModel().getSeriesContainerChecked().getSeriesCount());
        assertEquals("North", chart.getModel().getSeriesContainerChecked().getSeries(0).getTitle());
        assertEquals("[10.0, 20.0, 30.0]", java.util.Arrays.toString(values(chart, 0)));
        assertEquals("[6.0, 11.0, 16.0]", java.util.Arrays.toString(values(chart, 1)));
        assertEquals("2", chart.getRange(0, 1, 1).toString()); // text categories: point 2's x value is its position
    }

    @Test
    public void aChangedCellReachesTheChart() throws Exception {
        JBook book = new JBook();
        GRChart chart = chartOverRange(book);
        values(chart, 0);
        book.setNumber(2, 1, 99);
        assertEquals("[10.0, 99.0, 30.0]", java.util.Arrays.toString(values(chart, 0)));
    }
}
