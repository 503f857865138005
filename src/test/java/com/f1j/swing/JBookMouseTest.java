package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.GRObject;

/** Mouse on a JBook in a frame: a click makes the cell active and frames it, a drag selects a range. */
public class JBookMouseTest extends BehindTrialCheck {
    /**
     * Each test sets this before it calls the helpers, which all read it.
     */
    private JBook book;

    /** Shows the book in a 640x480 frame, as a program's window holds it. */
    public static JFrame shown(final JBook book) throws Exception {
        final JFrame frame = new JFrame("Book");
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(book);
            // The frame is placed at the screen's top-left at 640x480, so every test starts from
            // the same view size.
            frame.setBounds(0, 0, 640, 480);
            frame.setVisible(true);
        });
        return frame;
    }

    /** Screen bounds of a range of a shown book, read from the book's own layout. */
    public static Rectangle onScreen(final JBook book, final int row1, final int col1, final int row2, final int col2) throws Exception {
        final Rectangle r = new Rectangle();
        onEdt(() -> {
            // rangeToPixels gives pixels relative to the book, and adding the book's screen origin
            // turns them into robot coordinates. Both are read in one event, against one layout.
            book.rangeToPixels(row1, col1, row2, col2, r);
            Point o = book.getLocationOnScreen();
            r.translate(o.x, o.y);
        });
        return r;
    }

    /** Runs a step on the event thread, as the book's own calls run there. */
    public static void onEdt(Step step) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                // The step's checked exception leaves as a RuntimeException, which invokeAndWait
                // hands back wrapped in an InvocationTargetException, so the calling test fails
                // with it.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Lets what the robot sent through: its events reach the event queue within milliseconds, while
     * Robot.waitForIdle can wait seconds for the queue to settle under Xvfb.
     */
    public static void idle() throws InterruptedException {
        Thread.sleep(100);
        try {
            // The empty step returns only after every event queued before it has been dispatched.
            SwingUtilities.invokeAndWait(() -> { });
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike a Runnable, a step may throw checked exceptions.
     */
    public interface Step {
        void run() throws Exception;
    }

    /** A robot with a short pause between its events, once the shown book has settled. */
    static Robot robot() throws Exception {
        Robot robot = new Robot();
        // Each robot event is followed by a 60 ms pause, so presses, moves and releases arrive as
        // separate events.
        robot.setAutoDelay(60);
        Thread.sleep(1500);
        return robot;
    }

    private Rectangle cell(int row, int col) throws Exception {
        return onScreen(book, row, col, row, col);
    }

    private Point centre(final int row, final int col) throws Exception {
        Rectangle r = cell(row, col);
        // The cell's centre, truncated to whole pixels for the robot.
        return new Point((int) r.getCenterX(), (int) r.getCenterY());
    }

    private String selection() throws Exception {
        final String[] s = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The result reads as "row,col range", for example "2,2 C3:C3". A thrown exception
                // goes into the string, so the failing assertion shows it.
                s[0] = book.getActiveRow() + "," + book.getActiveCol() + " " + book.getSelection();
            } catch (Exception e) {
                s[0] = e.toString();
            }
        });
        return s[0];
    }

    /** The edit bar's text: the book's text area (the only one while no cell is edited). */
    private static String editBar(Container c) {
        for (Component k : c.getComponents()) {
            // The search is depth-first, and the first TextArea found wins; it gives null when
            // there is none.
            String s = k instanceof TextArea ? ((TextArea) k).getText() : k instanceof Container ? editBar((Container) k) : null;
            if (s != null)
                return s;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void clickMakesActiveCellAndDragSelectsRange() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setShowEditBar(true);
            book.setNumSheets(3);
            book.setNumber(2, 2, 3);
            book.setFormula(3, 2, "C3+1");
        });
        try {
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            Thread.sleep(1500); // the frame shows and lays the book out
            Point c3 = centre(2, 2);
            robot.mouseMove(c3.x, c3.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            idle();
            // This is an extra wait after idle, for the repaint the click causes.
            Thread.sleep(300);
            assertEquals("2,2 C3:C3", selection());
            assertEquals("3", editBar(book));
            // the active-cell frame is inverted on the cell's top edge: dark over the light sheet
            Color edge = robot.getPixelColor(c3.x, cell(2, 2).y);
            // Below 3*0x80 the channels average under mid-grey, so the frame is dark.
            assertTrue("faint frame " + edge, edge.getRed() + edge.getGreen() + edge.getBlue() < 3 * 0x80);
            // a cell made active through the API shows its entry in the edit bar as well
            onEdt(() -> {
                book.setActiveCell(3, 2);
            });
            Thread.sleep(300);
            assertEquals("=C3+1", editBar(book));

            Point b2 = centre(1, 1), d4 = centre(3, 3);
            robot.mouseMove(b2.x, b2.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 1; i <= 5; i++)
                robot.mouseMove(b2.x + (d4.x - b2.x) * i / 5, b2.y + (d4.y - b2.y) * i / 5);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            idle();
            Thread.sleep(300);
            assertEquals("1,1 B2:D4", selection());

            // a click on the second sheet tab (the row at the bottom, tabs from 36 px) shows that sheet
            Point o = book.getLocationOnScreen();
            // 125 px from the book's left and 8 px above its bottom lies inside the tab row.
            robot.mouseMove(o.x + 125, o.y + book.getHeight() - 8);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            idle();
            Thread.sleep(300);
            assertEquals(1, book.getSheet());

            // a sheet shown again is laid out for layout calls in the same event
            final Rectangle a5 = new Rectangle();
            onEdt(() -> {
                book.setSheet(0);
                book.setSelection("H1");
                // rangeToPixels runs right after setSheet, in the same step, before any layout
                // event.
                book.rangeToPixels(4, 0, 4, 0, a5);
            });
            a5.translate(o.x, o.y);
            // A5's bounds must match those read in a later event.
            assertEquals(cell(4, 0), a5);
            // Selecting H1 also makes it the active cell, row 0, col 7.
            assertEquals("0,7 H1:H1", selection());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** Adds a rectangle over B2:D6 of the shown book; select, when set, selects it. */
    private GRObject rectangle(final boolean select) throws Exception {
        final GRObject[] rect = new GRObject[1];
        onEdt(() -> {
            // The corners are 1,1 and 4,6; the resize test checks that the far values, 4 and 6,
            // grow.
            rect[0] = book.addObject(GRObject.eRectangle, 1, 1, 4, 6);
            if (select)
                book.addSelection(rect[0]);
        });
        Thread.sleep(1500); // the frame shows and lays the book out
        return rect[0];
    }

    @Test(timeout = 60000)
    public void selectedObjectShowsHandles() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            final GRObject rect = rectangle(false);
            Rectangle r = onScreen(book, 1, 1, 5, 3);
            Robot robot = new Robot();
            // the handle in the middle of the top edge, just above the edge
            Color before = robot.getPixelColor(r.x + r.width / 2, r.y - 1);
            onEdt(() -> {
                book.addSelection(rect);
            });
            Thread.sleep(300);
            assertNotEquals(before, robot.getPixelColor(r.x + r.width / 2, r.y - 1));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void cornerHandleDragResizesBothEdges() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            GRObject rect = rectangle(true);
            Rectangle r = onScreen(book, 1, 1, 5, 3);
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            // r.x + r.width, r.y + r.height is D6's bottom-right corner.
            robot.mouseMove(r.x + r.width, r.y + r.height); // the bottom-right handle
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 1; i <= 5; i++)
                robot.mouseMove(r.x + r.width + 6 * i, r.y + r.height + 4 * i);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            idle();
            Thread.sleep(300);
            // The far edges start at 4 and 6, so both must have grown.
            assertTrue("right " + rect.getPos().getX2(), rect.getPos().getX2() > 4);
            assertTrue("bottom " + rect.getPos().getY2(), rect.getPos().getY2() > 6);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void enterOnProtectedSheetGoesToNextUnlockedCell() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setText(0, 0, "locked");
            CellFormat cf = book.getCellFormat(0, 1, 1, 1);
            cf.setLocked(false);
            book.setCellFormat(cf, 0, 1, 1, 1);
            book.setEnableProtection(true);
        });
        try {
            Robot robot = robot();
            Point b1 = centre(0, 1);
            robot.mouseMove(b1.x, b1.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // Enter goes down column B to B2, and from B2 round the sheet past locked A1 back to B1
            press(robot, KeyEvent.VK_Y, KeyEvent.VK_Y, KeyEvent.VK_ENTER);
            assertEquals("1,1 B2:B2", selection());
            press(robot, KeyEvent.VK_Z, KeyEvent.VK_ENTER);
            assertEquals("0,1 B1:B1", selection());
            // Both entries are stored with protection on, as B1:B2 was unlocked above.
            assertEquals("yy z", book.getText(0, 1) + " " + book.getText(1, 1));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void tabAndShiftTabMoveActiveCell() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 0, 1);
            // Tab from B1 moves one column right.
            press(robot, KeyEvent.VK_TAB);
            assertEquals("0,2 C1:C1", selection());
            press(robot, KeyEvent.VK_X, KeyEvent.VK_TAB); // Tab ends the entry in C1 as well
            assertEquals("0,3 D1:D1 x", selection() + " " + book.getText(0, 2));
            shiftTab(robot);
            assertEquals("0,2 C1:C1", selection());
            // on a protected sheet they go between the unlocked cells B1 and C2
            onEdt(() -> {
                book.setText(1, 2, "c2");
                CellFormat cf = book.getCellFormat(0, 1, 0, 1);
                cf.setLocked(false);
                book.setCellFormat(cf, 0, 1, 0, 1);
                book.setCellFormat(cf, 1, 2, 1, 2);
                book.setEnableProtection(true);
                book.setActiveCell(0, 1);
            });
            // From B1, Tab skips the locked cells to C2, and from C2 it wraps to B1.
            press(robot, KeyEvent.VK_TAB);
            assertEquals("1,2 C2:C2", selection());
            press(robot, KeyEvent.VK_TAB);
            assertEquals("0,1 B1:B1", selection());
            shiftTab(robot);
            assertEquals("1,2 C2:C2", selection());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void clickOnAnotherCellEndsEntry() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 0, 3);
            // The typed 2.7 is stored in D1 as a number when F4 is clicked.
            press(robot, KeyEvent.VK_2, KeyEvent.VK_PERIOD, KeyEvent.VK_7);
            click(robot, 3, 5);
            assertEquals("3,5 F4:F4", selection());
            assertEquals(2.7, book.getNumber(0, 3), 0);
            // a right press ends a plain entry too
            press(robot, KeyEvent.VK_Z);
            Point p = centre(5, 1);
            robot.mouseMove(p.x, p.y);
            // BUTTON3 is the right button.
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            press(robot, KeyEvent.VK_Y, KeyEvent.VK_ENTER);
            // The right press also makes B6 active, so the "y" typed after it lands there.
            assertEquals("2.7 z y", book.getText(0, 3) + " " + book.getText(3, 5) + " " + book.getText(5, 1));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void doubleClickOnCellEditsItsText() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setShowEditBar(true);
            book.setText(1, 1, "abc");
            book.setFormula(2, 3, "B3*2");
        });
        try {
            Robot robot = robot();
            doubleClick(robot, 1, 1);
            press(robot, KeyEvent.VK_1, KeyEvent.VK_ENTER);
            doubleClick(robot, 2, 3);
            press(robot, KeyEvent.VK_1, KeyEvent.VK_ENTER);
            // The editor opens with its caret at the end, so the typed 1 is appended to both
            // entries.
            assertEquals("abc1 B3*21", book.getText(1, 1) + " " + book.getFormula(2, 3));
            // where in-cell editing is off no editor opens, so typing (in the edit bar) replaces the entry
            onEdt(() -> {
                book.setAllowInCellEditing(false);
            });
            doubleClick(robot, 1, 1);
            press(robot, KeyEvent.VK_2, KeyEvent.VK_ENTER);
            // With no editor, the typed 2 replaces "abc1".
            assertEquals("2", book.getText(1, 1));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** Unlocks r1,c1:r2,c2 of the current sheet, merging the cells when merge is set. */
    private void unlock(int r1, int c1, int r2, int c2, boolean merge) throws Exception {
        CellFormat cf = book.getCellFormat(r1, c1, r2, c2);
        cf.setLocked(false);
        cf.setMergeCells(merge);
        book.setCellFormat(cf, r1, c1, r2, c2);
    }

    private void click(Robot robot, int row, int col) throws Exception {
        Point p = centre(row, col);
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
        Thread.sleep(300);
    }

    /** Two clicks in quick succession, the second press with AWT click count 2. */
    private void doubleClick(Robot robot, int row, int col) throws Exception {
        Point p = centre(row, col);
        robot.mouseMove(p.x, p.y);
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        idle();
        Thread.sleep(300);
    }

    private static void shiftTab(Robot robot) throws InterruptedException {
        robot.keyPress(KeyEvent.VK_SHIFT);
        press(robot, KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_SHIFT);
    }

    /** The active cell after each of n presses of Enter, with Shift held when back is set. */
    private String enters(Robot robot, boolean back, int n) throws Exception {
        String s = "";
        for (int i = 0; i < n; i++) {
            if (back)
                robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_ENTER);
            if (back)
                robot.keyRelease(KeyEvent.VK_SHIFT);
            // Only the "row,col" part of the selection is kept.
            s += selection().split(" ")[0] + " ";
        }
        return s.trim();
    }

    @Test(timeout = 90000)
    public void enterWalksEveryUnlockedCellWithMergedAreaOneStop() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            // sheet 2: only B1:C2 unlocked and merged
            book.setNumSheets(2);
            book.setSheet(1);
            unlock(0, 1, 1, 2, true);
            book.setEnableProtection(true);
            // sheet 1: B2:B4, B7, H9 unlocked, D3:E4 unlocked and merged
            book.setSheet(0);
            unlock(1, 1, 3, 1, false);
            unlock(6, 1, 6, 1, false);
            unlock(8, 7, 8, 7, false);
            unlock(2, 3, 3, 4, true);
            book.setEnableProtection(true);
        });
        try {
            Robot robot = robot();
            click(robot, 1, 1);
            // From B2, Enter walks down column B through B3, B4 and B7. It then stops once on the
            // merged D3:E4, goes on to H9, and wraps to B2.
            assertEquals("2,1 3,1 6,1 2,3 8,7 1,1", enters(robot, false, 6));
            click(robot, 3, 1);
            // With Shift held it walks back from B4 through B3 and B2, then wraps to H9 and then
            // to the merged area.
            assertEquals("2,1 1,1 8,7 2,3", enters(robot, true, 4));
            // the area, entered at E4, takes typing in D3
            press(robot, KeyEvent.VK_7, KeyEvent.VK_7, KeyEvent.VK_ENTER);
            // Enter from the area goes on to H9.
            assertEquals("77 8,7", book.getText(2, 3) + " " + selection().split(" ")[0]);

            onEdt(() -> {
                book.setSheet(1);
            });
            Thread.sleep(300);
            click(robot, 0, 0);
            // B1:C2 is the only unlocked area, so every Enter, from locked A1 or from B1, ends on
            // B1.
            assertEquals("0,1 0,1", enters(robot, false, 2));
            click(robot, 0, 0);
            assertEquals("0,1 0,1", enters(robot, true, 2));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void ctrlEndGoesToLastUsedCellAndCtrlClickAddsCell() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setText(0, 7, "h");
            book.setNumber(6, 4, 5);
        });
        try {
            Robot robot = robot();
            click(robot, 0, 0);
            // Ctrl stays down across End, Home and the click, giving Ctrl+End, Ctrl+Home and
            // Ctrl+click.
            robot.keyPress(KeyEvent.VK_CONTROL);
            press(robot, KeyEvent.VK_END);
            String end = selection().split(" ")[0];
            press(robot, KeyEvent.VK_HOME); // back to A1, the view with it
            click(robot, 1, 3);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            Thread.sleep(300);
            // The last used row (E7, row 6) and the last used column (H1, column 7) meet at H7,
            // which itself holds nothing.
            assertEquals("6,7", end);
            // Ctrl+click adds D2 to A1, the selection Ctrl+Home left, and makes D2 active.
            assertEquals("1,3 A1:A1,D2:D2", selection());
            // the text formats are those of the selected text cell H1: its plain text is one run
            // in the book's font
            final String[] formats = new String[1];
            onEdt(() -> {
                book.setSelection("H1");
                CellFormat[] f = book.getTextFormats();
                formats[0] = f.length + " " + f[0].getFontName() + " " + f[0].getFontSizeInPoints() + " "
                        + f[0].isFontBold() + " " + f[0].isFontItalic() + " " + f[0].isFontUnderline();
            });
            assertEquals("1 SansSerif 10.0 false false false", formats[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void ctrlArrowsGoToTheEdgeOfTheDataInTheirDirection() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            // a column block B2:B5 and a row block B2:E2
            for (int i = 1; i <= 4; i++) {
                book.setNumber(i, 1, i);
                book.setNumber(1, i, i);
            }
        });
        try {
            Robot robot = robot();
            click(robot, 1, 1);
            String s = "";
            robot.keyPress(KeyEvent.VK_CONTROL);
            // past the last filled cell on to the sheet's last row and column, and back
            for (int key : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_UP,
                    KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT}) {
                press(robot, key);
                s += selection().split(" ")[0] + " ";
            }
            // with Shift the selection runs to the edge
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_DOWN);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            // Down goes from B2 to B5, the last filled cell, then on to the last row, 1073741823,
            // and Up comes back to B5 and then B2. Across it is E2, the last column 32767, then E2
            // and B2.
            assertEquals("4,1 1073741823,1 4,1 1,1 1,4 1,32767 1,4 1,1", s.trim());
            // Ctrl+Shift+Down selects B2:B5 and leaves B2 active.
            assertEquals("1,1 B2:B5", selection());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void keyMovesScrollTheActiveCellIntoView() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 0, 0);
            robot.keyPress(KeyEvent.VK_CONTROL);
            press(robot, KeyEvent.VK_DOWN);
            int top = book.getTopRow();
            press(robot, KeyEvent.VK_UP);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            // the sheet's last row was shown, near the bottom of the view, and row 1 is again
            assertTrue("top row " + top, top > 1073741823 - 100);
            assertEquals("0,0 0", selection().split(" ")[0] + " " + book.getTopRow());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 90000)
    public void arrowEndsTypedEntryOrPicksCellIntoFormula() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 1, 1);
            // Down ends the typed "plum" in B2 and moves to B3; Right does the same for "fig" in
            // B3.
            press(robot, KeyEvent.VK_P, KeyEvent.VK_L, KeyEvent.VK_U, KeyEvent.VK_M, KeyEvent.VK_DOWN);
            assertEquals("2,1 B3:B3", selection());
            press(robot, KeyEvent.VK_F, KeyEvent.VK_I, KeyEvent.VK_G, KeyEvent.VK_RIGHT);
            assertEquals("2,2 C3:C3", selection());
            // on row 1 Up stays, the entry stored all the same
            click(robot, 0, 3);
            press(robot, KeyEvent.VK_K, KeyEvent.VK_UP);
            assertEquals("0,3 D1:D1", selection());
            assertEquals("plum fig k", book.getText(1, 1) + " " + book.getText(2, 1) + " " + book.getText(0, 3));
            // a formula takes the cell below (C6), the next Down moves that reference on
            click(robot, 4, 2);
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_B, KeyEvent.VK_2);
            // Shift with the equals key types "+" on a US keyboard layout, as Shift with
            // semicolon, 9 and 0 types ":", "(" and ")".
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_EQUALS);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            // After "+", the first Down picks C6 and the second moves it to C7. Enter stores B2+C7
            // and goes to C6.
            press(robot, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            assertEquals("B2+C7 5,2", book.getFormula(4, 2) + " " + selection().split(" ")[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void keyMoveAfterTypedEntryStoresItFirst() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            for (int i = 3; i <= 5; i++)
                book.setNumber(i, 4, i);
        });
        try {
            Robot robot = robot();
            // a complete formula waits for no reference: Down stores it
            click(robot, 1, 1);
            // "=4-1" is complete, so Down stores it as the formula 4-1, which shows as 3.
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_4, KeyEvent.VK_MINUS, KeyEvent.VK_1, KeyEvent.VK_DOWN);
            // 7 typed above E4:E6 joins that data, so Ctrl+Down goes to its end
            click(robot, 2, 4);
            press(robot, KeyEvent.VK_7);
            // Ctrl+Down first stores the 7 in E3, so E3:E6 is one block and the move ends at E6,
            // row 5.
            robot.keyPress(KeyEvent.VK_CONTROL);
            press(robot, KeyEvent.VK_DOWN);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            assertEquals("4-1 3 5,4", book.getFormula(1, 1) + " " + book.getText(1, 1) + " " + selection().split(" ")[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void pageDownAndUpMoveViewAndActiveCellByTheRowsShown() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 5, 2);
            press(robot, KeyEvent.VK_PAGE_DOWN);
            int top = book.getTopRow();
            String down = selection().split(" ")[0];
            press(robot, KeyEvent.VK_PAGE_UP);
            String up = selection().split(" ")[0] + " " + book.getTopRow();
            // at the top PageUp goes to row 1
            press(robot, KeyEvent.VK_PAGE_UP);
            assertTrue("top row " + top, top > 10);
            // From C6, PageDown moves the view and the active cell by top rows, to row 5 + top.
            // PageUp returns to C6 with top row 0, and a second PageUp goes to C1.
            assertEquals((5 + top) + ",2 5,2 0 0,2", down + " " + up + " " + selection().split(" ")[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void pageUpAfterPageDownOverTallHiddenAndFrozenRowsComesBack() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            // Rows 30-33 are set to height 900 and rows 36-40 are hidden.
            book.setRowHeight(29, 32, 900, false, false);
            book.setRowHidden(35, 39, true);
        });
        try {
            Robot robot = robot();
            click(robot, 4, 2);
            press(robot, KeyEvent.VK_PAGE_DOWN);
            int top = book.getTopRow();
            String first = selection().split(" ")[0] + " " + top;
            press(robot, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP);
            String back = selection().split(" ")[0] + " " + book.getTopRow();
            // two frozen rows take the place of rows 1-2: the page from the top ends as before,
            // and C5 moves by the rows from row 3 to there
            onEdt(() -> {
                book.setFixedRows(2);
                book.setTopRow(0);
            });
            click(robot, 4, 2);
            // y is the screen top of row 3, the first row below the two frozen ones; later offsets
            // are measured from it.
            final int y = onScreen(book, 2, 2, 2, 2).y;
            press(robot, KeyEvent.VK_PAGE_DOWN);
            assertEquals(first + " " + (top + 2) + ",2 " + top, back + " " + selection().split(" ")[0] + " " + book.getTopRow());
            // the program's top row shows also with an active cell set in the same event, and
            // PageDown pages from both; an active cell off the view moves by a page, and the
            // view follows it
            onEdt(() -> {
                book.setTopRow(500);
                book.setActiveCell(505, 2);
            });
            // An offset of 0 here means row 501 is drawn right below the frozen rows.
            String s = onScreen(book, 500, 2, 500, 2).y - y + " ";
            press(robot, KeyEvent.VK_PAGE_DOWN);
            s += selection().split(" ")[0] + " " + book.getTopRow() + " ";
            onEdt(() -> book.setActiveCell(905, 2));
            press(robot, KeyEvent.VK_PAGE_DOWN);
            s += selection().split(" ")[0] + " ";
            // a last row set on the shown book stops Down, and PageDown ends on the page that ends
            // with it, filled back over the hidden and tall rows
            onEdt(() -> {
                book.setMaxRow(59);
                book.setTopRow(28);
                book.setActiveCell(30, 2);
            });
            press(robot, KeyEvent.VK_PAGE_DOWN);
            s += book.getTopRow() + " ";
            press(robot, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_DOWN);
            s += selection().split(" ")[0] + " ";
            // a view already past that page stays where it is, and PageDown goes to the last row
            onEdt(() -> {
                book.setTopRow(50);
                book.setActiveCell(52, 2);
            });
            press(robot, KeyEvent.VK_PAGE_DOWN);
            s += selection().split(" ")[0] + " " + book.getTopRow() + " ";
            // a last row set before the view's first gives the page that ends with it
            onEdt(() -> book.setMaxRow(40));
            s += book.getTopRow() + " " + (onScreen(book, book.getTopRow(), 2, book.getTopRow(), 2).y - y) + " ";
            // the frozen rows removed, the view shows rows 1.. and says so; a click keeps it there
            onEdt(() -> book.setFixedRows(0));
            s += book.getTopRow() + " " + (onScreen(book, 2, 2, 2, 2).y - y) + " ";
            click(robot, 3, 2);
            // Active row 505 pages to 503 + top and the view to 498 + top, two rows short for the
            // frozen ones, and the off-view 905 pages to 903 + top. With last row 59, the top row
            // goes to 33 and the active cell stops at 59, while a view at 50 stays. Last row 40
            // gives top row 24, drawn at y. With no frozen rows the top row is 0, row 3 is at y
            // again, and the click on C4 keeps top row 0.
            assertEquals("0 " + (503 + top) + ",2 " + (498 + top) + " " + (903 + top) + ",2 33 59,2 59,2 50 24 0 0 0 3,2 0", s + selection().split(" ")[0] + " " + book.getTopRow());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void colWidthUnitsOnAShownBookKeepTheWidthsOnScreen() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            onEdt(() -> {
                book.setViewScale(150);
                // Column C gets 4000 at scale 150, so B1:C2 spans one default width and one set
                // width.
                book.setColWidth(2, 2, 4000, false);
            });
            Rectangle before = onScreen(book, 0, 1, 1, 2);
            onEdt(() -> book.setColWidthUnits((short) 1));
            assertEquals(before, onScreen(book, 0, 1, 1, 2));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 90000)
    public void arrowPointsAfterColonOrSpaceAndStoresAfterF4() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 4, 2);
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_A, KeyEvent.VK_1);
            robot.keyPress(KeyEvent.VK_SHIFT);
            // After "=A1:", Down picks C6, the cell below C5, giving A1:C6.
            press(robot, KeyEvent.VK_SEMICOLON);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            // After "- ", Down picks C7, the cell below C6.
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_MINUS, KeyEvent.VK_SPACE, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
            // a typed reference made absolute is complete: Down stores it
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_F4, KeyEvent.VK_DOWN);
            assertEquals("A1:C6 A1-C7 $A$1 7,2",
                    book.getFormula(4, 2) + " " + book.getFormula(5, 2) + " " + book.getFormula(6, 2) + " " + selection().split(" ")[0]);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void enterAndTabWalkWithinWholeRowsAndColumns() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            click(robot, 0, 0);
            onEdt(() -> {
                book.setSelection("2:3");
            });
            // down the rows' first column, then on to the next column, as in A2:C3
            assertEquals("2,0 1,1 2,1", enters(robot, false, 3));
            onEdt(() -> {
                book.setSelection("B:C");
            });
            String s = "";
            for (int i = 0; i < 3; i++) {
                press(robot, KeyEvent.VK_TAB);
                s += selection() + " ";
            }
            // From B1, the active cell after selecting B:C, Tab goes to C1, B2 and C2, and B:C
            // stays selected.
            assertEquals("0,2 B:C 1,1 B:C 1,2 B:C", s.trim());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 90000)
    public void cellsPickedInFormulaGoInAsReferences() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setShowEditBar(true);
        });
        try {
            Robot robot = robot();
            click(robot, 4, 3);
            press(robot, KeyEvent.VK_EQUALS);
            click(robot, 0, 1);
            // Clicking B1 while the formula is typed puts B1 into it.
            assertEquals("=B1", editBar(book));
            press(robot, KeyEvent.VK_MINUS, KeyEvent.VK_2, KeyEvent.VK_ENTER);
            // a later edit, its caret where the last edit's reference ended
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_1, KeyEvent.VK_MINUS);
            // Clicking C2 after "1-" puts C2 in, so D6 gets 1-C2/2.
            click(robot, 1, 2);
            press(robot, KeyEvent.VK_SLASH, KeyEvent.VK_2, KeyEvent.VK_ENTER);
            // F4 makes the picked reference absolute; a right-button drag picks nothing
            press(robot, KeyEvent.VK_EQUALS);
            click(robot, 1, 2);
            press(robot, KeyEvent.VK_F4, KeyEvent.VK_MINUS);
            // The right-button drag over B1:B3 adds nothing, so the 3 follows "-".
            drag(robot, InputEvent.BUTTON3_DOWN_MASK, 0, 1);
            press(robot, KeyEvent.VK_3, KeyEvent.VK_ENTER);
            // a drag from A1 to A3 puts in the range
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_S, KeyEvent.VK_U, KeyEvent.VK_M);
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_9);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            // The drag from A1 to A3 puts A1:A3 between the brackets.
            drag(robot, InputEvent.BUTTON1_DOWN_MASK, 0, 0);
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_0);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_ENTER);
            assertEquals("B1-2 1-C2/2 $C$2-3 SUM(A1:A3)",
                    book.getFormula(4, 3) + " " + book.getFormula(5, 3) + " " + book.getFormula(6, 3) + " " + book.getFormula(7, 3));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 90000)
    public void f4CyclesTypedReferenceThroughItsFourForms() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        onEdt(() -> {
            book.setShowEditBar(true);
            book.setFormula(5, 3, "B1");
        });
        try {
            Robot robot = robot();
            click(robot, 4, 3);
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_S, KeyEvent.VK_U, KeyEvent.VK_M);
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_9);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_0);
            robot.keyPress(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_SEMICOLON);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            press(robot, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_2);
            String s = "";
            for (int i = 0; i < 4; i++) {
                press(robot, KeyEvent.VK_F4);
                s += editBar(book) + " ";
            }
            // F4 works on the whole range: both parts absolute, then row-absolute, then
            // column-absolute, then relative again. The "sum" stays as typed.
            assertEquals("=sum($A$10:$A$12 =sum(A$10:A$12 =sum($A10:$A12 =sum(A10:A12", s.trim());
            press(robot, KeyEvent.VK_ESCAPE);
            // a reference typed in a later edit (F2) of D6
            click(robot, 5, 3);
            // F2 opens D6's entry B1 with the caret at its end, so -A1 is appended and F4 turns it
            // into $A$1.
            press(robot, KeyEvent.VK_F2, KeyEvent.VK_MINUS, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_F4, KeyEvent.VK_ENTER);
            assertEquals("B1-$A$1", book.getFormula(5, 3));
            // F4 after a number beeps and leaves it, so typing goes on after it
            press(robot, KeyEvent.VK_EQUALS, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_MINUS, KeyEvent.VK_1, KeyEvent.VK_2,
                    KeyEvent.VK_F4, KeyEvent.VK_MINUS, KeyEvent.VK_1, KeyEvent.VK_ENTER);
            // The 12 stays as typed, and -1 follows it.
            assertEquals("A1-12-1", book.getFormula(6, 3));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** Presses at x, y and releases dx, dy further on, the clicks given times. */
    private static void pressAt(Robot robot, int x, int y, int dx, int dy, int clicks) throws Exception {
        robot.mouseMove(x, y);
        for (int k = 0; k < clicks; k++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // When dx + dy is 0 no move is made, so each press is a plain click.
            for (int i = 1; i <= 5 && dx + dy != 0; i++)
                robot.mouseMove(x + dx * i / 5, y + dy * i / 5);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        idle();
        Thread.sleep(300);
    }

    @Test(timeout = 60000)
    public void headerEdgeDragResizesByTheMousesTravel() throws Exception {
        book = new JBook();
        final JFrame frame = shown(book);
        try {
            Robot robot = robot();
            Rectangle a1 = cell(0, 0), a3 = cell(2, 0);
            // 8 px above A1 lies in the column heading, and 10 px left of it in the row heading.
            int headerY = a1.y - 8, headerX = a1.x - 10;
            // a click on the edges changes no size
            pressAt(robot, a1.x + a1.width, headerY, 0, 0, 1);
            pressAt(robot, headerX, a3.y + a3.height, 0, 0, 1);
            // Neither click changed column A's width, 2340, or row 3's height, 255.
            assertEquals("2340 255", book.getColWidth(0) + " " + book.getRowHeight(2));
            pressAt(robot, a1.x + a1.width, headerY, 60, 0, 1);
            pressAt(robot, headerX, a3.y + a3.height, 0, 20, 1);
            // The drags add their 60 px and 20 px to the on-screen width and height.
            assertEquals((a1.width + 60) + " " + (a3.height + 20), cell(0, 0).width + " " + cell(2, 0).height);
            // a double click on the row's edge fits it to its cells again
            pressAt(robot, headerX, a3.y + a3.height + 20, 0, 0, 2);
            assertEquals(a3.height, cell(2, 0).height);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test(timeout = 60000)
    public void showFormulasPaintsTheFormulasText() throws Exception {
        book = new JBook();
        book.setFormula(0, 0, "1+2");
        book.setFormula(2, 0, "SUM(B1:B3)");
        book.setShowFormulas(true);
        book.setAllowResize(false); // its own setting: the formulas stay shown
        Rectangle[] box = new Rectangle[2];
        java.awt.image.BufferedImage img = JBookPaintTest.paint(book, new int[][] {{2, 0, 2, 0}, {4, 2, 4, 2}}, box);
        // the text stands at the cell's left (a value stands at the right), the empty cell stays light
        box[0].width /= 2;
        assertTrue("formula text", JBookPaintTest.ink(img, box[0]) > 20);
        // C5 is empty, so it has no ink.
        assertEquals(0, JBookPaintTest.ink(img, box[1]));
    }

    /** Drags with the given button from row, col down two rows. */
    private void drag(Robot robot, int button, int row, int col) throws Exception {
        // Both ends are cell centres, two rows apart in one column.
        Point from = centre(row, col), to = centre(row + 2, col);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(button);
        for (int i = 1; i <= 5; i++)
            robot.mouseMove(from.x, from.y + (to.y - from.y) * i / 5);
        robot.mouseRelease(button);
    }

    /**
     * Each key is pressed and released in turn, and modifiers the caller holds down stay down.
     */
    static void press(Robot robot, int... keys) throws InterruptedException {
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        idle();
        Thread.sleep(300);
    }
}
