package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

/** The Designer's window commands by id: new book, new window on the same book, arrange, activate. */
public class DesignerWindowsTest extends BehindTrialCheck {
    Designer designer;

    void command(int id, int pos) throws Exception {
        // A failed assertion on the event thread comes back from invokeAndWait as an exception and
        // fails the test.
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
                // The frame the Designer started with, the new book and the new window on it.
                assertEquals(3, designer.getFrameCount());
                BookInternalFrame window = designer.getActiveFrame(), book = designer.getFrame(1);
                assertSame(book.getJBook().getBook(), window.getJBook().getBook());
                // Frame 2, the one the Designer started with, holds a book of its own.
                assertNotEquals(designer.getFrame(2).getJBook().getBook(), book.getJBook().getBook());
                window.getJBook().setNumber(0, 0, 42);      // an entry in one shows in the other
                seen[0] = book.getJBook().getNumber(0, 0);
            } catch (Exception e) {
                seen[0] = e;
            }
        });
        // Equal only when a Double 42.0 was stored, not an exception.
        assertEquals(42.0, seen[0]);

        // Every frame must be un-maximised before the arrangements are checked.
        command(425, 0);                                    // un-maximise
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 3; i++)
                assertFalse(designer.getFrame(i).isMaximum());
        });
        // Rectangle.intersects is false for frames that only share an edge, so tiled neighbours
        // pass.
        command(426, 0);                                    // tile: the frames do not overlap
        SwingUtilities.invokeAndWait(() -> {
            Rectangle a = designer.getFrame(0).getBounds(), b = designer.getFrame(1).getBounds(), c = designer.getFrame(2).getBounds();
            assertFalse(a.intersects(b) || b.intersects(c) || a.intersects(c));
        });
        command(428, 0);                                    // stacked vertically: one above the other, full width
        SwingUtilities.invokeAndWait(() -> {
            Rectangle a = designer.getFrame(0).getBounds(), b = designer.getFrame(1).getBounds();
            assertEquals(a.width, b.width);
            // One frame's height equals the gap between their tops, so they sit edge to edge.
            assertEquals(a.height, Math.abs(a.y - b.y));
        });
        command(429, 0);                                    // the window list's first entry: the oldest frame
        SwingUtilities.invokeAndWait(() -> assertSame(designer.getFrame(2), designer.getActiveFrame()));

        // Posted, not waited for: the test thread must stay free to find the dialog and press OK
        // while the command shows it.
        SwingUtilities.invokeLater(() -> designer.handleCommand(430, 0, null));   // the windows dialog
        WindowsDialog dialog = null;
        // Up to 100 polls 100 ms apart, about 10 seconds.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof WindowsDialog && w.isShowing())
                    dialog = (WindowsDialog) w;
        }
        final WindowsDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            // Entry 1 should make frame 1 the active one, as checked below.
            DesignerStartTest.find(shown, JList.class).setSelectedIndex(1);    // its second entry, then OK
            shown.okButton.doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(shown.isShowing());
            assertEquals(designer.getFrame(1).getTitle(), designer.getActiveFrame().getTitle());
        });

        // Frame 2 is the only window on its book, unlike frames 0 and 1, which share one.
        final BookInternalFrame alone = designer.getFrame(2);  // a modified book's only window asks to save
        SwingUtilities.invokeAndWait(() -> {
            try {
                alone.getJBook().setNumber(0, 0, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Starts true, so the check below passes only once tryClose has run and returned false.
        final boolean[] closed = { true };
        // Posted, because the save question waits for an answer the test thread has to give.
        SwingUtilities.invokeLater(() -> closed[0] = alone.tryClose());
        JOptionPane question = null;
        for (int i = 0; i < 100 && question == null; i++) {
            Thread.sleep(100);
            // The save question is a dialog owned by the Designer holding a JOptionPane.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getOwner() == designer && w instanceof JDialog)
                    question = DesignerStartTest.find(w, JOptionPane.class);
        }
        final JOptionPane asked = question;
        // Setting a JOptionPane's value closes the dialog it sits in with that answer.
        SwingUtilities.invokeAndWait(() -> asked.setValue(JOptionPane.CANCEL_OPTION));  // cancel keeps it
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(closed[0]);
            assertEquals(3, designer.getFrameCount());
        });
    }

}
