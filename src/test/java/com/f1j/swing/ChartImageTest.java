package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.GRChart;

/** A chart in a book is written through the image encoders as a picture of the drawn chart. */
public class ChartImageTest extends BehindTrialCheck {
    public static Set<Integer> colours(byte[] file) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                seen.add(image.getRGB(x, y) & 0xFFFFFF);
        return seen;
    }

    @Test
    public void exportedChartIsNotBlank() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        int bar = ((com.f1j.spreadsheet.BookImpl) book.getBook()).getPalette().getColor(
                chart.getModel().getSeriesContainerChecked().getSeries(0).getSeriesAt(0).getColorIndex());
        ChartImageEncoder encoder = new ChartImageEncoder();
        encoder.encode(book, chart, 400, 300, 100);
        for (String format : new String[] {"PNG", "GIF"}) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            encoder.writeImage(file, format);
            // the series' bars are drawn in the series' colour
            assertTrue(format, colours(file.toByteArray()).contains(bar));
        }
        // "invert if negative" only swaps the fill of negative bars; the series stays in the chart
        chart.getChartModel().setInvertNegative(0, true);
        encoder.encode(book, chart, 400, 300, 100);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        encoder.writeImage(file, "PNG");
        assertTrue(colours(file.toByteArray()).contains(bar));
    }

    /** The colours in the right fifth of the exported chart, where the legend sits. */
    static Set<Integer> rightColours(JBook book, GRChart chart) throws Exception {
        ChartImageEncoder encoder = new ChartImageEncoder();
        encoder.encode(book, chart, 400, 300, 100);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        encoder.writeImage(file, "PNG");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.toByteArray()));
        Set<Integer> right = new HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = image.getWidth() * 4 / 5; x < image.getWidth(); x++)
                right.add(image.getRGB(x, y) & 0xFFFFFF);
        return right;
    }

    static void assertSeriesKeys(JBook book, GRChart chart) throws Exception {
        Set<Integer> right = rightColours(book, chart);
        com.f1j.spreadsheet.BookImpl impl = (com.f1j.spreadsheet.BookImpl) book.getBook();
        for (int i = 0; i < 2; i++)
            assertTrue("series " + i, right.contains(impl.getPalette().getColor(
                    chart.getModel().getSeriesContainerChecked().getSeries(0).getSeriesAt(i).getColorIndex())));
    }

    @Test
    public void legendShowsEachSeriesKey() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        chart.getChartModel().setLegendVisible(true);
        // the legend sits right of the plot: its keys carry the two series' colours
        assertSeriesKeys(book, chart);
    }

    @Test
    public void wizardStyleDrawsInManualLayout() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        // the wizard's column style with labels and legend resets the model into manual layout
        chart.getChartModel().setLayoutVersion(0xC0400);
        assertTrue(!chart.getChartModel().isAutomaticLayout());
        assertSeriesKeys(book, chart);
    }

    /** The black pixels of the exported chart. */
    static int blackPixels(JBook book, GRChart chart) throws Exception {
        ChartImageEncoder encoder = new ChartImageEncoder();
        encoder.encode(book, chart, 400, 300, 100);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        encoder.writeImage(file, "PNG");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.toByteArray()));
        int black = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0)
                    black++;
        return black;
    }

    @Test
    public void gridlinesAndAxisTitleDraw() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        int plain = blackPixels(book, chart);
        // the value axis' major gridlines cross the plot
        chart.getChartModel().setMajorGridVisible((short) 1, 0, true);
        int grid = blackPixels(book, chart);
        assertTrue(plain + " " + grid, grid > plain + 500);
        // the category axis title is drawn below its labels
        chart.setAxisTitle((short) 0, 0, "Quarter");
        int title = blackPixels(book, chart);
        assertTrue(grid + " " + title, title > grid + 100);
    }

    @Test
    public void lineChartDrawsDropLines() throws Exception {
        JBook book = new JBook();
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        int column = blackPixels(book, chart);
        chart.setChartType(com.f1j.chart.Constants.eLine);
        int plain = blackPixels(book, chart);
        // the axis lines keep their black, not the pen the last series line left
        assertEquals(column, plain);
        // drop lines run from each category's highest point down to the category axis
        chart.getChartModel().setDropLinesVisible(true);
        int dropped = blackPixels(book, chart);
        assertTrue(plain + " " + dropped, dropped > plain + 300);
    }

    /** The pixels in the colour given of the book painted as it stands. */
    static int paintedPixels(JBook book, int rgb) throws Exception {
        int[] n = new int[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            BufferedImage image = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            book.paint(g);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                        n[0]++;
        });
        return n[0];
    }

    @Test(timeout = 60000)
    public void shownChartRedrawsAChangedCell() throws Exception {
        JBook book = new JBook();
        // the series' colour is read before the frame shows: a paint would refresh the model beside this read
        GRChart chart = com.f1j.chart.ChartRangeTest.chartOverRange(book);
        int bar = ((com.f1j.spreadsheet.BookImpl) book.getBook()).getPalette().getColor(
                chart.getModel().getSeriesContainerChecked().getSeries(0).getSeriesAt(0).getColorIndex());
        javax.swing.JFrame frame = new javax.swing.JFrame("Chart");
        frame.getContentPane().add(book);
        frame.setSize(640, 480);
        frame.setVisible(true);
        int before = 0;
        for (long end = System.currentTimeMillis() + 10000; before == 0 && System.currentTimeMillis() < end; Thread.sleep(50))
            before = paintedPixels(book, bar);
        // the shown chart draws its bars anew from the changed cell, not from its last layout; the
        // engine recalculates on its own thread (giving way to a paint), so the new bars come a little later
        book.setNumber(2, 1, 90);
        int after = before;
        for (long end = System.currentTimeMillis() + 10000; after == before && System.currentTimeMillis() < end; Thread.sleep(50))
            after = paintedPixels(book, bar);
        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
        assertTrue(before + " " + after, before > 0 && after != before);
    }

    @Test
    public void emptyJChartPaintsNoExceptionText() throws Exception {
        JChart chart = new JChart();
        chart.setSize(300, 200);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chart.encode("PNG", null, file, null);
        // with no series the chart shows its (blank) no-data message: one colour, no text
        assertEquals(1, colours(file.toByteArray()).size());
    }
}
