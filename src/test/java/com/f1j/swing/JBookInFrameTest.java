package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;
import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;

/** The README's example: a JBook in a plain JFrame, a formula set and read back; the sheet paints. */
public class JBookInFrameTest extends BehindTrialCheck {
    @Test(timeout = 60000)
    public void formulaSetAndReadBackInAFrame() throws Exception {
        final JBook[] book = new JBook[1];
        final JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame("Book");
            book[0] = new JBook();
            frame[0].getContentPane().add(book[0]);
            frame[0].setSize(640, 480);
            frame[0].setVisible(true);
        });
        Thread.sleep(1000); // the frame shows and lays the book out
        final Object[] read = new Object[2];
        final Set<Integer> colours = new HashSet<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                book[0].setNumber(0, 0, 5);
                book[0].setFormula(0, 1, "A1*2");
                read[0] = book[0].getFormula(0, 1);
                read[1] = book[0].getNumber(0, 1);
                // headings, gridlines and cell text give the painted sheet more than a few colours
                BufferedImage img = new BufferedImage(book[0].getWidth(), book[0].getHeight(), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setClip(0, 0, img.getWidth(), img.getHeight());
                book[0].paint(g);
                for (int y = 0; y < 60; y++)
                    for (int x = 0; x < 200; x++)
                        colours.add(img.getRGB(x, y));
            } catch (Exception e) {
                read[0] = e;
            } finally {
                frame[0].dispose();
            }
        });
        assertTrue("sheet not painted: " + colours, colours.size() > 3);
        assertEquals("A1*2", read[0]);
        assertEquals(10.0, (Double) read[1], 0);
    }

    /** Driven from the main thread while the event thread paints it, a shown book's calls return. */
    @Test(timeout = 60000)
    public void callsFromTheMainThreadOnAShownBookReturn() throws Exception {
        JFrame frame = new JFrame("Book");
        JBook book = new JBook();
        frame.getContentPane().add(book);
        frame.setSize(640, 480);
        frame.setVisible(true);
        javax.swing.Timer painter = new javax.swing.Timer(2, e -> book.repaint());
        painter.start();
        for (int r = 0; r < 60; r++)
            book.setNumber(r, 0, r + 1);
        book.setFormula(0, 1, "A1*2");
        book.setSelection(0, 0, 59, 1);
        book.editCopy();
        book.setSelection(100, 3, 100, 3);
        book.editPaste();
        book.insertRange(0, 0, 0, 10, (short) 3);
        File ps = File.createTempFile("print", ".ps");
        ps.deleteOnExit();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(new FileOutputStream(ps)));
        book.filePrint(false, job);
        Connection con = DriverManager.getConnection("jdbc:h2:mem:frame;DB_CLOSE_DELAY=-1");
        con.createStatement().execute("create table item(name varchar(20))");
        PreparedStatement insert = con.prepareStatement("insert into item values(?)");
        insert.setString(1, "a");
        insert.execute();
        JDBC src = (JDBC) book.getDataSourceCollection().factory("db", 0);
        src.setDriverName("org.h2.Driver");
        src.setDatabase("jdbc:h2:mem:frame;DB_CLOSE_DELAY=-1");
        JdbcQuery q = (JdbcQuery) src.getDataQueryCollection().factory("q");
        q.setQuery("select name from item", false);
        book.getDataRangeCollection(0).setDataQuery(book.getDataRangeCollection(0).factory("r", 200, 0), q);
        book.getDataSourceCollection().refresh();
        painter.stop();
        SwingUtilities.invokeAndWait(frame::dispose);
        assertEquals("D102*2", book.getFormula(101, 4));
        assertEquals(60.0, book.getNumber(160, 3), 0);
        assertTrue(new String(Files.readAllBytes(ps.toPath())).contains("%%Page: 2"));
        assertEquals("a", book.getText(0, 201, 0));
    }

    /** The AWT message box, shown over a book and closed, leaves its caller's lock on the book held. */
    @Test(timeout = 60000)
    public void awtMessageBoxKeepsTheCallersLock() throws Exception {
        JFrame frame = new JFrame("Book");
        JBook book = new JBook();
        java.awt.Panel panel = new java.awt.Panel();
        frame.getContentPane().add(book);
        frame.getContentPane().add(panel, java.awt.BorderLayout.SOUTH);
        frame.setSize(640, 480);
        frame.setVisible(true);
        com.f1j.awt.ComponentFactory factory = new com.f1j.awt.ComponentFactory();
        factory.init(book.getSSView(), null);
        factory.setContainer(panel);
        javax.swing.Timer closer = new javax.swing.Timer(1000, e -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof com.f1j.awt.MessageBoxDialog)
                    w.setVisible(false);
        });
        closer.start();
        factory.getGroup().getLock();
        assertEquals(1, factory.messageBox("Saved", "Book", (short) 1));
        boolean held = factory.getGroup().hasLock();
        factory.getGroup().releaseLock();
        closer.stop();
        SwingUtilities.invokeAndWait(frame::dispose);
        assertTrue(held);
    }
}
