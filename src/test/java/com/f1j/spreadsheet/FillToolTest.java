package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;
import com.f1j.swing.JBookMouseTest;

/** Dragging the fill handle of a JBook in a frame continues series, as the drag's release fills them. */
public class FillToolTest extends BehindTrialCheck {
    private JBook book;

    @Test(timeout = 60000)
    public void dragOfTheFillHandleContinuesNumbersAndDates() throws Exception {
        book = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        SwingUtilities.invokeAndWait(() -> {
            try {
                book.setNumber(0, 0, 1);
                book.setNumber(1, 0, 2);
                book.setEntry(0, 1, "1/30/2020");
                book.setEntry(1, 1, "1/31/2020");
                book.setSelection(0, 0, 1, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            Thread.sleep(1500); // the frame shows and lays the book out
            Rectangle source = JBookMouseTest.onScreen(book, 0, 0, 1, 1), a5 = JBookMouseTest.onScreen(book, 4, 0, 4, 0);
            // The fill handle sits at the bottom-right corner of the A1:B2 selection.
            Point handle = new Point(source.x + source.width, source.y + source.height);
            robot.mouseMove(handle.x, handle.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // The drag goes in five steps to the middle of A5, so the book gets drag events along
            // the way rather than a single jump.
            for (int i = 1; i <= 5; i++)
                robot.mouseMove(handle.x, handle.y + (int) (a5.getCenterY() - handle.y) * i / 5);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            JBookMouseTest.idle();
            Thread.sleep(300);
            final String[] text = new String[2];
            // The cells are read on the event thread, after the release has filled them.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    text[0] = book.getText(2, 0) + " " + book.getText(3, 0) + " " + book.getText(4, 0);
                    text[1] = book.getText(2, 1) + " " + book.getText(4, 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Column A continues in steps of 1 after 1, 2.
            assertEquals("3 4 5", text[0]);
            // Column B continues in steps of one day after 1/30 and 1/31: B3 is 2/1 and B5 is 2/3.
            assertEquals("2/1/20 2/3/20", text[1]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
