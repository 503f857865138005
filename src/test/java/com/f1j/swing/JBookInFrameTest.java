package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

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
}
