package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/**
 * A sheet of 200 rows by 12 columns prints through a JBook into a PostScript file, the JDK's
 * stream print service standing in for a printer.
 */
public class PrintTest extends BehindTrialCheck {
    final JBook book = new JBook();

    public PrintTest() throws Exception {
        for (int r = 0; r < 200; r++)
            for (int c = 0; c < 12; c++)
                book.setNumber(r, c, r * 100 + c);
    }

    static PrinterJob postScriptJob(File file) throws Exception {
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(factories[0].getPrintService(new FileOutputStream(file)));
        return job;
    }

    /** The text shown on each page: the hex strings of the file's text lines, '|' after each. */
    static List<String> pageTexts(File file) throws Exception {
        List<String> pages = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("%%Page:")) {
                    pages.add("");
                } else if (line.startsWith("<") && line.endsWith(" S") && !pages.isEmpty()) {
                    StringBuilder text = new StringBuilder(pages.get(pages.size() - 1));
                    String hex = line.substring(1, line.indexOf('>'));
                    for (int i = 0; i + 1 < hex.length(); i += 2)
                        text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
                    pages.set(pages.size() - 1, text.append('|').toString());
                }
            }
        }
        return pages;
    }

    List<String> print() throws Exception {
        File file = File.createTempFile("print", ".ps");
        file.deleteOnExit();
        book.filePrint(false, postScriptJob(file));
        return pageTexts(file);
    }

    @Test
    public void pageCountFollowsTheSettings() throws Exception {
        assertEquals(8, print().size()); // 4 pages down, 2 across on letter paper
        book.setPrintScale(50);
        assertEquals(2, print().size());
        book.setPrintScale(100);
        book.setPrintLandscape(true);
        assertEquals(12, print().size());
        book.setPrintLandscape(false);
        book.addRowPageBreak(20);
        book.addRowPageBreak(100);
        assertEquals(10, print().size());
    }

    @Test
    public void printAreaLimitsWhatPrints() throws Exception {
        book.setPrintArea("A1:C30");
        List<String> pages = print();
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).startsWith("0|1|2|100|"));
        assertTrue(pages.get(0).endsWith("|2902|"));
    }

    /** A page range that starts past the first page prints those pages, also when given backwards. */
    @Test
    public void pageRangePrintsItsPages() throws Exception {
        List<String> all = print();
        for (int[] range : new int[][] { { 2, 3 }, { 3, 2 } }) {
            File file = File.createTempFile("range", ".ps");
            file.deleteOnExit();
            HeaderFooterPrinter printer = new HeaderFooterPrinter(((BookModelImpl) book.getBookModelImpl()).view, false, postScriptJob(file));
            printer.setStartPage(range[0]);
            printer.setEndPage(range[1]);
            printer.print(false);
            List<String> pages = pageTexts(file);
            assertEquals(2, pages.size());
            assertTrue(pages.contains(all.get(2)) && pages.contains(all.get(3)));
        }
    }

    /** The header and whole-row titles, kept through a file written and read back. */
    @Test
    public void headerAndTitlesStandOnEachPage() throws Exception {
        book.setPrintHeader("&CPage &P of &N");
        book.setPrintTitles("$1:$1");
        book.readFromBlob(book.writeToBlob(new WriteParams(Constants.eFileExcel97)), new ReadParams());
        List<String> pages = print();
        for (int i = 0; i < pages.size(); i++) {
            assertTrue(pages.get(i), pages.get(i).startsWith("Page " + (i + 1) + " of 8|"));
            assertTrue(pages.get(i), pages.get(i).contains(i < 4 ? "|0|1|2|3|" : "|8|9|10|11|"));
        }
    }

    /** Whole-column titles, after whole-row ones, read back as set and repeat on the pages to the right. */
    @Test
    public void columnTitlesRepeatToTheRight() throws Exception {
        book.setPrintTitles("$1:$1,$A:$A");
        assertEquals("$1:$1,$A:$A", book.getPrintTitles());
        List<String> pages = print();
        assertEquals(8, pages.size());
        assertTrue(pages.get(5), pages.get(5).startsWith("0|8|9|10|11|5300|5400|"));
    }

    /** A refused print area leaves none behind. */
    @Test
    public void printsAfterARefusedPrintArea() throws Exception {
        try {
            book.setPrintArea("B10:");
            fail();
        } catch (F1Exception e) {
        }
        assertEquals(8, print().size());
    }

    /** A chart on the sheet prints over its cells: page 1 holds their text and the chart's axis labels. */
    @Test
    public void chartPrintsOnTheSheet() throws Exception {
        ((GRChart) book.addObject(GRObject.eChart, 2, 3, 7, 20)).setLinkRange("B1:C3", false);
        String page = print().get(0);
        assertTrue(page, page.startsWith("0|1|2|3|") && page.contains("|50|"));
    }

    @Test
    public void chartObjectPrintsAlone() throws Exception {
        GRObject chart = book.addObject(GRObject.eChart, 1, 1, 5, 4);
        File file = File.createTempFile("chart", ".ps");
        file.deleteOnExit();
        book.printObject(chart, false, postScriptJob(file));
        List<String> pages = pageTexts(file);
        assertEquals(1, pages.size());
        assertTrue(pages.get(0), !pages.get(0).contains("|100|"));
    }

    /** The components of the preview window, its page label first and the page shown last. */
    static List<Component> parts(Container c, List<Component> found) {
        for (Component part : c.getComponents()) {
            if (part instanceof JLabel || part instanceof JButton)
                found.add(part);
            if (part instanceof Container)
                parts((Container) part, found);
        }
        return found;
    }

    /** The number of dark pixels of the page shown, each row counted by its own weight. */
    static long ink(JLabel page) {
        BufferedImage image = (BufferedImage) ((ImageIcon) page.getIcon()).getImage();
        long ink = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xff) < 128)
                    ink += y;
        return ink;
    }

    @Test(timeout = 60000)
    public void previewShowsTheFirstPageAndPagesOn() throws Exception {
        book.setPrintHeader("&CPage &P of &N");
        book.filePrintPreview();
        SwingUtilities.invokeAndWait(() -> { });
        JDialog window = null;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && "Print Preview".equals(((JDialog) w).getTitle()))
                window = (JDialog) w;
        try {
            final List<Component> parts = parts(window.getContentPane(), new ArrayList<Component>());
            JLabel label = (JLabel) parts.get(1), page = (JLabel) parts.get(3);
            assertEquals("Page 1 of 8", label.getText());
            long first = ink(page);
            assertTrue(first > 0);
            SwingUtilities.invokeAndWait(() -> ((JButton) parts.get(2)).doClick());
            assertEquals("Page 2 of 8", label.getText());
            assertTrue(ink(page) > 0 && ink(page) != first);
        } finally {
            window.dispose();
        }
    }
}
