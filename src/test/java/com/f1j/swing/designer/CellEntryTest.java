package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;
import com.f1j.swing.JBookMouseTest;

/** In the Designer, a value or formula typed into the active cell, or text typed into the edit bar, goes into the cell on Enter. */
public class CellEntryTest extends BehindTrialCheck {
    /**
     * Unlike Runnable, a step may throw checked exceptions such as InterruptedException from type.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Gives the book the keys and runs the step until done holds; the test windows of other
     * JVMs on the same display may take the keys meanwhile (Escape drops a half-typed entry).
     */
    static void attempt(Robot robot, JBook book, Step step, BooleanSupplier done) throws Exception {
        // At most three tries, and none once done already holds, so a step that worked is never
        // typed again.
        for (int attempt = 0; attempt < 3 && !done.getAsBoolean(); attempt++) {
            // Waits up to 100 × 50 ms = 5 s for the book to get focus before typing anyway.
            for (int i = 0; i < 100 && !book.isFocusOwner(); i++) {
                SwingUtilities.invokeAndWait(() -> {
                    SwingUtilities.getWindowAncestor(book).toFront();
                    book.requestFocus();
                });
                Thread.sleep(50);
            }
            // Escape first drops anything a stolen or earlier try left half-typed in the cell.
            type(robot, "\u001b");
            step.run();
            // Gives the entry up to 40 × 50 ms = 2 s to land before the next try.
            for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
                Thread.sleep(50);
        }
    }

    static void type(Robot robot, String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            // '*' is typed as Shift+8, which holds only on a layout with '*' above 8.
            boolean shift = c == '*';
            int code = c == '\n' ? KeyEvent.VK_ENTER : c == '\u001b' ? KeyEvent.VK_ESCAPE
                    : shift ? KeyEvent.VK_8 : KeyEvent.getExtendedKeyCodeForChar(c);
            if (shift)
                robot.keyPress(KeyEvent.VK_SHIFT);
            robot.keyPress(code);
            robot.keyRelease(code);
            if (shift)
                robot.keyRelease(KeyEvent.VK_SHIFT);
            JBookMouseTest.idle();
        }
    }

    /**
     * Null instead of a throw lets the done checks poll a cell before it holds anything.
     */
    static String formula(JBook book, int row, int col) {
        try {
            return book.getFormula(0, row, col);
        } catch (Exception e) {
            return null;
        }
    }

    @Test(timeout = 120000)
    public void typedEntriesAreCommitted() throws Exception {
        BookInternalFrame frame = DesignerStartTest.startDesigner();
        assertNotNull("no book frame", frame);
        final JBook book = frame.getJBook();
        final Robot robot = new Robot();
        robot.setAutoDelay(40);

        // typed into the active cell: a number in A1, a formula in B1
        // each try starts on its cell again, as Enter moves the active cell down
        attempt(robot, book, () -> { book.setActiveCell(0, 0); type(robot, "42\n"); }, () -> "42".equals(formula(book, 0, 0)));
        assertEquals(42, book.getNumber(0, 0, 0), 0);
        assertEquals("42", book.getFormattedText(0, 0, 0));
        JBookMouseTest.idle();
        assertEquals("Enter moves down", 1, book.getActiveRow());
        // Typed as "=a1*2", but the check compares the stored form "A1*2".
        attempt(robot, book, () -> { book.setActiveCell(0, 1); type(robot, "=a1*2\n"); }, () -> "A1*2".equals(formula(book, 0, 1)));
        assertEquals("A1*2", book.getFormula(0, 0, 1));
        // Waits up to 5 s for recalculation to give 42 × 2 = 84.
        for (int i = 0; i < 100 && book.getNumber(0, 0, 1) != 84; i++)
            Thread.sleep(50);
        assertEquals("84", book.getFormattedText(0, 0, 1));

        // typed into the edit bar for C1
        book.setActiveCell(0, 2);
        // One-element array so the lambda run on the event thread can hand back the edit bar.
        final Component[] bar = new Component[1];
        SwingUtilities.invokeAndWait(() -> bar[0] = DesignerStartTest.find(book, com.f1j.swing.TextArea.class));
        attempt(robot, book, () -> {
            Point at = bar[0].getLocationOnScreen();
            // Clicks 20 px in from its left edge, halfway down, to put the caret in the edit bar.
            robot.mouseMove(at.x + 20, at.y + bar[0].getHeight() / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            JBookMouseTest.idle();
            type(robot, "hello\n");
        }, () -> "hello".equals(formula(book, 0, 2)));
        assertEquals("hello", book.getText(0, 0, 2));
    }
}
