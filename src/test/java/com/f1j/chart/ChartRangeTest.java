package com.f1j.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.f1j.swing.JBookMouseTest;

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

    /** Each series as its title and values, e.g. "North [10.0, 20.0]; South [6.0, 11.0]". */
    static String series(GRChart chart) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < chart.getModel().getSeriesContainerChecked().getSeriesCount(); i++)
            s.append(i > 0 ? "; " : "").append(chart.getModel().getSeriesContainerChecked().getSeries(i).getTitle())
                    .append(' ').append(java.util.Arrays.toString(values(chart, i)));
        return s.toString();
    }

    @Test
    public void seriesInRowsTakeEveryRowAndOnlyTheirCells() throws Exception {
        JBook book = new JBook();
        GRChart chart = chartOverRange(book);
        chart.setLinkRange("A1:C4", true);
        assertEquals("Q1 [10.0, 6.0]; Q2 [20.0, 11.0]; Q3 [30.0, 16.0]", series(chart));
        // a row after a blank cell: that cell is its category, the rest one series
        book.setNumber(5, 1, 7);
        book.setNumber(5, 2, 8);
        chart.setLinkRange("A6:C6", true);
        assertEquals(" [7.0, 8.0]", series(chart));
        // a column of numbers below a text cell stays a series; only a column of labels gives the categories
        book.setText(0, 5, "n/a");
        for (int r = 0; r < 4; r++) {
            book.setNumber(r, 4, r + 1);
            book.setNumber(r, 6, r + 8);
            if (r > 0)
                book.setNumber(r, 5, r + 4);
        }
        chart.setLinkRange("E1:G4", false);
        assertEquals(3, chart.getModel().getSeriesContainerChecked().getSeriesCount());
        // an empty column charts as no series, with no categories
        chart.setLinkRange("Z:Z", false);
        assertEquals(0, chart.getSize2());
        assertNull(chart.getCategoryFormula());
        // and draws as an empty chart (one colour), not an exception's text
        com.f1j.swing.ChartImageEncoder encoder = new com.f1j.swing.ChartImageEncoder();
        encoder.encode(book, chart, 400, 300, 100);
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        encoder.writeImage(file, "PNG");
        assertEquals(1, com.f1j.swing.ChartImageTest.colours(file.toByteArray()).size());
    }

    /** The chart tool drawn over a selection charts it: a tall one by columns, a wide one by rows, an empty column as no series. */
    @Test(timeout = 60000)
    public void chartToolChartsTheSelection() throws Exception {
        final JBook book = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        try {
            JBookMouseTest.onEdt(() -> book.removeObject(chartOverRange(book)));
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            Thread.sleep(1500); // the frame shows and lays the book out
            String[][] cases = { { "A1:C4", "North [10.0, 20.0, 30.0]; South [6.0, 11.0, 16.0]" }, { "A1:C2", "Q1 [10.0, 6.0]" }, { "Z:Z", "" } };
            for (final String[] c : cases) {
                JBookMouseTest.onEdt(() -> {
                    book.setSelection(c[0]);
                    book.setMode(GRObject.eChart);
                });
                Rectangle r = JBookMouseTest.onScreen(book, 6, 4, 12, 7);
                robot.mouseMove(r.x, r.y);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseMove(r.x + r.width / 2, r.y + r.height / 2);
                robot.mouseMove(r.x + r.width, r.y + r.height);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                JBookMouseTest.idle();
                final String[] drawn = new String[1];
                JBookMouseTest.onEdt(() -> {
                    GRChart chart = (GRChart) book.getSelectedObject(0);
                    chart.getCategoryFormula(); // answers on an empty chart too
                    drawn[0] = series(chart);
                    book.removeObject(chart);
                });
                assertEquals(c[1], drawn[0]);
            }
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    public void seriesHoldTheRangesValues() throws Exception {
        GRChart chart = chartOverRange(new JBook());
        assertEquals(2, chart.getModel().getSeriesContainerChecked().getSeriesCount());
        assertEquals("North", chart.getModel().getSeriesContainerChecked().getSeries(0).getTitle());
        assertEquals("[10.0, 20.0, 30.0]", java.util.Arrays.toString(values(chart, 0)));
        assertEquals("[6.0, 11.0, 16.0]", java.util.Arrays.toString(values(chart, 1)));
        assertEquals("2", chart.getRange(0, 1, 1).toString()); // text categories: point 2's x value is its position
        chart.setSeriesYValueFormula(1, "(Sheet1!$B$2,Sheet1!$B$3:$B$4)"); // a union of adjacent ranges
        assertEquals("[10.0, 20.0, 30.0]", java.util.Arrays.toString(values(chart, 1)));
    }

    @Test
    public void aChangedCellReachesTheChart() throws Exception {
        JBook book = new JBook();
        GRChart chart = chartOverRange(book);
        values(chart, 0);
        book.setNumber(2, 1, 99);
        assertEquals("[10.0, 99.0, 30.0]", java.util.Arrays.toString(values(chart, 0)));
    }

    /** The legend drawn after each relink lists the chart's series, not those it had before. */
    @Test
    public void legendFollowsTheRelinkedSeries() throws Exception {
        JBook book = new JBook();
        GRChart chart = chartOverRange(book);
        chart.getChartModel().setLegendVisible(true);
        for (boolean rows : new boolean[] { false, true, false }) {
            chart.setLinkRange("A1:C4", rows);
            new com.f1j.swing.ChartImageEncoder().encode(book, chart, 400, 300, 100);
            assertEquals(rows ? "[Q1, Q2, Q3]" : "[North, South]", java.util.Arrays.toString(chart.getChartModel().getLegendNames()));
        }
    }

    /** Category labels keep their cells' number format, as the axis text is linked to the source by default. */
    @Test
    public void categoryLabelsKeepTheCellFormat() throws Exception {
        JBook book = new JBook();
        GRChart chart = chartOverRange(book);
        for (int r = 1; r <= 3; r++)
            book.setNumber(r, 0, 1000 + r);
        com.f1j.spreadsheet.CellFormat cf = book.getCellFormat(1, 0, 3, 0);
        cf.setValueFormat("yyyy-mm-dd");
        book.setCellFormat(cf, 1, 0, 3, 0);
        chart.setLinkRange("A1:C4", false);
        ChartElement2 labels = ((ChartData) chart.getModel().getSeriesContainerChecked()).primaryGroup.values;
        assertEquals("1902-09-27", labels.formatItem(0, new com.calnodor.util.FormatBuffer()).toString());
    }

    /** A chart copied from another keeps its own plot fill style when the other is then made a column chart. */
    @Test
    public void aCopiedChartKeepsItsFillStyleWhenTheOriginalChangesType() throws Exception {
        JBook book = new JBook();
        GRChart one = chartOverRange(book);
        GRChart two = (GRChart) book.addObject(GRObject.eChart, 4, 5, 10, 19);
        two.getChartView2().copyFrom(one.getChartView2());
        one.getChartView2().setChartType(Constants.eWizardColumn);
        assertEquals(0, two.getChartView2().series.formats.fillStyle.getSelector());
    }
}
