package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

/** The Designer's window commands by id: new book, new window on the same book, arrange, activate. */
public class DesignerWindowsTest extends BehindTrialCheck {
    Designer designer;

    void command(int id, int pos) throws Exception {
        SwingUtilities.invokeAndWait(() -> assertTrue(designer.handleCommand(id, pos, null)));
    }

    @Test(timeout = 120000)
    public void newFramesShareAndArrange() throws Exception {
        DesignerStartTest.startDesigner();
        designer = Designer.instance;
        command(287, 0);                                    // new book
        command(424, 0);                                    // new window on that book
        final Object[] seen = new Object[4];
        SwingUtilities.invokeAndWait(() -> {
            try {
                assertEquals(3, designer.getFrameCount());
                BookInternalFrame window = designer.getActiveFrame(), book = designer.getFrame(1);
                assertSame(book.getJBook().getBook(), window.getJBook().getBook());
                assertNotEquals(designer.getFrame(2).getJBook().getBook(), book.getJBook().getBook());
                window.getJBook().setNumber(0, 0, 42);      // an entry in one shows in the other
                seen[0] = book.getJBook().getNumber(0, 0);
            } catch (Exception e) {
                seen[0] = e;
            }
        });
        assertEquals(42.0, seen[0]);

        command(425, 0);                                    // un-maximise
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 3; i++)
                assertFalse(designer.getFrame(i).isMaximum());
        });
        command(426, 0);                                    // tile: the frames do not overlap
        SwingUtilities.invokeAndWait(() -> {
            Rectangle a = designer.getFrame(0).getBounds(), b = designer.getFrame(1).getBounds(), c = designer.getFrame(2).getBounds();
            assertFalse(a.intersects(b) || b.intersects(c) || a.intersects(c));
        });
        command(428, 0);                                    // stacked vertically: one above the other, full width
        SwingUtilities.invokeAndWait(() -> {
            Rectangle a = designer.getFrame(0).getBounds(), b = designer.getFrame(1).getBounds();
            assertEquals(a.width, b.width);
            assertEquals(a.height, Math.abs(a.y - b.y));
        });
        command(429, 0);                                    // the window list's first entry: the oldest frame
        SwingUtilities.invokeAndWait(() -> assertSame(designer.getFrame(2), designer.getActiveFrame()));
    }
}
