package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** In the Designer, what is typed into the active cell, or into the edit bar, goes into the cell on Enter. */
public class CellEntryTest extends BehindTrialCheck {
    static void type(Robot robot, String text) {
        for (char c : text.toCharArray()) {
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(code);
            robot.keyRelease(code);
            robot.waitForIdle();
        }
    }

    static Component editBar(Component c) {
        if (c instanceof com.f1j.swing.TextArea)
            return c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents())
                if (editBar(k) != null)
                    return editBar(k);
        return null;
    }

    @Test(timeout = 120000)
    public void typedEntriesAreCommitted() throws Exception {
        BookInternalFrame frame = DesignerStartTest.startDesigner();
        assertNotNull("no book frame", frame);
        final JBook book = frame.getJBook();
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        SwingUtilities.invokeAndWait(book::requestFocusInWindow);
        for (int i = 0; i < 100 && !book.isFocusOwner(); i++)
            Thread.sleep(50);

        // typed into the active cell A1
        type(robot, "42\n");
        assertEquals(42, book.getNumber(0, 0, 0), 0);
        assertEquals("42", book.getFormattedText(0, 0, 0));

        // typed into the edit bar for B1
        book.setActiveCell(0, 1);
        final Component[] bar = new Component[1];
        SwingUtilities.invokeAndWait(() -> bar[0] = editBar(book));
        Point at = bar[0].getLocationOnScreen();
        robot.mouseMove(at.x + 20, at.y + bar[0].getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        type(robot, "hello\n");
        assertEquals("hello", book.getText(0, 0, 1));
        assertEquals("hello", book.getFormattedText(0, 0, 1));
    }
}
