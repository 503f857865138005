package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.calnodor.util.Format;
import com.f1j.BehindTrialCheck;
import com.f1j.chart.ChartRangeTest;
import com.f1j.chart.Constants;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.mvc.TabBarView;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.GRChart;
import com.f1j.ui.ChartControl;

/**
 * What a JBook in a frame paints: wrapped and turned cell text, a cell's font runs, labels on
 * upright chart axes, the shown sheet's charts only.
 */
public class JBookPaintTest extends BehindTrialCheck {
    /** The book as it paints in a shown frame, with the pixel boxes of the given ranges. */
    public static BufferedImage paint(final JBook book, final int[][] ranges, final Rectangle[] boxes) throws Exception {
        final JFrame frame = new JFrame("Book");
        final BufferedImage[] img = new BufferedImage[1];
        SwingUtilities.invokeAndWait(() -> {
            // Adding to a new frame's content pane takes the book from any earlier parent, so the
            // same book can be painted again after its frame is disposed.
            frame.getContentPane().add(book);
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
        Thread.sleep(1000); // the frame shows and lays the book out
        SwingUtilities.invokeAndWait(() -> {
            try {
                for (int i = 0; i < ranges.length; i++)
                    book.rangeToPixels(ranges[i][0], ranges[i][1], ranges[i][2], ranges[i][3], boxes[i] = new Rectangle());
                // The image is the book's size, so the boxes from rangeToPixels index it directly.
                img[0] = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img[0].getGraphics();
                // The clip spans the whole image, so every box lies within what paint draws.
                g.setClip(0, 0, img[0].getWidth(), img[0].getHeight());
                book.paint(g);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Disposed on the event thread after painting, whether or not painting threw.
                frame.dispose();
            }
        });
        return img[0];
    }

    static boolean dark(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x, y);
        // The three channels sum to at most 765; below 300 means an average under 100, so grey
        // (100, 100, 100) reads light and (99, 99, 99) dark.
        return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 300;
    }

    /** Rows of the box holding dark (text) pixels: how many runs of them, and first to last. */
    static int[] inkRows(BufferedImage img, Rectangle r) {
        int runs = 0, first = -1, last = -1;
        boolean before = false;
        // The box's outer pixel on each side is skipped, keeping the grid lines that frame a cell
        // out of the count.
        for (int y = r.y + 1; y < r.y + r.height - 1; y++) {
            boolean ink = false;
            for (int x = r.x + 1; x < r.x + r.width - 1; x++)
                ink |= dark(img, x, y);
            if (ink && !before)
                runs++;
            if (ink) {
                if (first < 0)
                    first = y;
                last = y;
            }
            before = ink;
        }
        // With no ink, first and last stay -1 and the height reads 1, not 0. Runs counts blocks of
        // inked rows split by blank ones, so three text lines give 3.
        return new int[] {runs, last - first + 1};
    }

    @Test(timeout = 60000)
    public void wrappedTextPaintsOnSeveralLinesAndTurnedTextRises() throws Exception {
        JBook book = new JBook();
        book.setRowHeight(2, 2, 1500, false, false);
        book.setText(2, 1, "a long text that wraps over several lines");
        CellFormat cf = book.getCellFormat(2, 1, 2, 1);
        cf.setWordWrap(true);
        book.setCellFormat(cf, 2, 1, 2, 1);
        book.setText(2, 3, "turned text");
        cf = book.getCellFormat(2, 3, 2, 3);
        cf.setOrientation((short) 45);
        book.setCellFormat(cf, 2, 3, 2, 3);
        book.setText(3, 1, "plain");
        Rectangle[] box = new Rectangle[3];
        BufferedImage img = paint(book, new int[][] {{2, 1, 2, 1}, {2, 3, 2, 3}, {3, 1, 3, 1}}, box);
        Rectangle wrapped = box[0], turned = box[1], plain = box[2];
        assertTrue("wrapped lines", inkRows(img, wrapped)[0] > 1);
        int lineHeight = inkRows(img, plain)[1];
        assertTrue("turned text height " + inkRows(img, turned)[1] + " vs line " + lineHeight,
                inkRows(img, turned)[1] > 2 * lineHeight);
        // both zoom as plain text does: at 150% their ink is taller than at 100%
        int wrappedHeight = inkRows(img, wrapped)[1], turnedHeight = inkRows(img, turned)[1];
        book.setViewScale(150);
        img = paint(book, new int[][] {{2, 1, 2, 1}, {2, 3, 2, 3}}, box);
        // 150% should give about 1.5 times the height; more than 1.25 times is asked, leaving room
        // for rounding: 40 pixels at 100% must become more than 50.
        assertTrue("wrapped " + inkRows(img, box[0])[1] + " vs " + wrappedHeight + " at 100%", inkRows(img, box[0])[1] > wrappedHeight * 5 / 4);
        assertTrue("turned " + inkRows(img, box[1])[1] + " vs " + turnedHeight + " at 100%", inkRows(img, box[1])[1] > turnedHeight * 5 / 4);
    }

    /** Dark pixels in the box. */
    public static int ink(BufferedImage img, Rectangle r) {
        int ink = 0;
        for (int x = r.x + 1; x < r.x + r.width - 1; x++)
            for (int y = r.y + 1; y < r.y + r.height - 1; y++)
                ink += dark(img, x, y) ? 1 : 0;
        return ink;
    }

    /**
     * A bold run set in the cell editor shows bold in the grid and in the editor on the cell: more
     * ink than the same text plain.
     */
    @Test(timeout = 60000)
    public void fontRunsOfACellArePainted() throws Exception {
        JBook book = new JBook();
        JFrame editing = JBookMouseTest.shown(book);
        JBookMouseTest.onEdt(() -> {
            book.setColWidth(1, 1, 6000, false);
            book.setText(1, 1, "Invoice total due");
            book.setText(3, 1, "Invoice total due");
            book.setActiveCell(1, 1);
            book.startEdit(false, true, false);
            // Offsets 8 to 13 of "Invoice total due" select "total", the run made bold.
            book.setTextSelection(8, 13);
            Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
            Format format = controller.getEditFormat();
            format.setFontBold(true);
            controller.setEditFormat(format);
            book.endEdit();
        });
        int[] edited = new int[2];
        Robot robot = new Robot();
        Thread.sleep(1000); // the frame shows and lays the book out
        for (int row : new int[] {1, 3}) {
            JBookMouseTest.onEdt(() -> {
                book.setActiveCell(row, 1);
                book.startEdit(false, true, false);
            });
            Rectangle cell = JBookMouseTest.onScreen(book, row, 1, row, 1);
            // Row 1 lands in edited[0], row 3 in edited[1]; starting at MAX_VALUE lets the first
            // capture set the minimum.
            edited[row / 2] = Integer.MAX_VALUE;
            for (int i = 0; i < 3; i++) { // the least of three: one misses the blinking caret
                Thread.sleep(300);
                edited[row / 2] = Math.min(edited[row / 2], ink(robot.createScreenCapture(cell), new Rectangle(cell.getSize())));
            }
            JBookMouseTest.onEdt(book::endEdit);
        }
        JBookMouseTest.onEdt(() -> {
            // Takes the active cell away from B2 and B4, whose ink the later paint compares.
            book.setActiveCell(6, 6);
            editing.dispose();
        });
        assertTrue("editing rich " + edited[0] + " vs plain " + edited[1], edited[0] > edited[1]);
        Rectangle[] box = new Rectangle[2];
        BufferedImage img = paint(book, new int[][] {{1, 1, 1, 1}, {3, 1, 3, 1}}, box);
        assertTrue("rich " + ink(img, box[0]) + " vs plain " + ink(img, box[1]), ink(img, box[0]) > ink(img, box[1]));
    }

    /**
     * Dark pixels in the box beside the plot, left or right of it. The plot's edges are the
     * columns holding the most dark pixels (its frame).
     */
    static int inkBesidePlot(BufferedImage img, Rectangle r, boolean left) {
        int[] counts = new int[r.width];
        int most = 0;
        for (int x = 0; x < r.width; x++) {
            // These counts take the box's full height, border rows included, unlike ink and
            // inkRows.
            for (int y = r.y; y < r.y + r.height; y++)
                counts[x] += dark(img, r.x + x, y) ? 1 : 0;
            most = Math.max(most, counts[x]);
        }
        // Walks in from the chosen side to the first column holding at least half the darkest
        // column's count; the darkest column itself qualifies, so the walk always stops inside the
        // box.
        int edge = left ? 0 : r.width - 1;
        while (counts[edge] < most / 2)
            edge += left ? 1 : -1;
        int ink = 0;
        // The frame column and the one just outside it are left out; on the left, a frame at
        // column 0 or 1 gives 0.
        for (int x = left ? 0 : edge + 2; x < (left ? edge - 1 : r.width); x++)
            ink += counts[x];
        return ink;
    }

    @Test(timeout = 60000)
    public void uprightAxesCarryLabelsAndAShownLegendItsEntries() throws Exception {
        for (short type : new short[] {Constants.eColumn, Constants.eBar}) {
            JBook book = new JBook();
            GRChart chart = ChartRangeTest.chartOverRange(book);
            chart.setChartType(type);
            // Only the bar chart shows a legend, so only it is checked for ink right of the plot.
            chart.getChartModel().setLegendVisible(type == Constants.eBar);
            Rectangle[] box = new Rectangle[1];
            // E2:K16 is the box scanned for the plot's frame and what lies beside it.
            BufferedImage img = paint(book, new int[][] {{1, 4, 15, 10}}, box);
            assertTrue("labels left of the plot, type " + type, inkBesidePlot(img, box[0], true) > 10);
            if (type == Constants.eBar)
                assertTrue("legend entries", inkBesidePlot(img, box[0], false) > 100); // more than an axis label
        }
    }

    static int charts(Container c) {
        int n = 0;
        for (Component k : c.getComponents())
            n += (k instanceof ChartControl ? 1 : 0) + (k instanceof Container ? charts((Container) k) : 0);
        return n;
    }

    @Test(timeout = 60000)
    public void aSheetsChartLeavesTheScreenWithTheSheetOrBook() throws Exception {
        final JBook book = new JBook(), other = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        final StringBuilder seen = new StringBuilder();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    book.setNumSheets(2);
                    ChartRangeTest.chartOverRange(book);
                    // The second chart goes in with sheet 1 shown, the first with sheet 0.
                    book.setSheet(1);
                    ChartRangeTest.chartOverRange(book);
                    ChartRangeTest.chartOverRange(other);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(1000); // the frame shows and lays the book out
            // Sheet 0, sheet 1, sheet 0 again, then the other book: each step must show exactly
            // one chart, hence "1111".
            for (final int sheet : new int[] {0, 1, 0, -1}) {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        if (sheet < 0)
                            book.attach(other.getBook()); // its own chart only
                        else
                            book.setSheet(sheet);
                        java.awt.Graphics g = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics();
                        g.setClip(0, 0, 640, 480);
                        book.paint(g); // lays out the shown sheet's objects
                        seen.append(charts(book));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        assertEquals("chart components after each switch", "1111", seen.toString());
    }

    /** After attach, the tab row paints a tab for each of the attached book's sheets. */
    @Test(timeout = 60000)
    public void theAttachedBooksSheetsPaintAsTabs() throws Exception {
        final JBook book = new JBook(), other = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        final StringBuilder tabs = new StringBuilder();
        try {
            Thread.sleep(1000); // the frame shows and paints the book's one tab
            JBookMouseTest.onEdt(() -> {
                other.setNumSheets(3);
                book.attach(other);
                java.awt.Graphics g = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics();
                g.setClip(0, 0, book.getWidth(), book.getHeight());
                book.paint(g);
                // the tabs under the tab row, as the paint measured them
                TabBarView view = (TabBarView) book.getView();
                // An index is appended only when larger than the last one appended, so each tab
                // shows once and in order: three sheets give "012".
                for (int x = 0, last = -1; x < book.getWidth(); x++) {
                    int tab = view.tabAt(x, book.getHeight() - 8);
                    if (tab > last)
                        tabs.append(last = tab);
                }
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        assertEquals("012", tabs.toString());
    }

    /**
     * Grid lines and headings turned off on a shown book are painted no more, the cells moving up
     * and left into the headings' place; the arrow keys still move the active cell, and each
     * permission reads back what it was set to without showing or hiding anything.
     */
    @Test(timeout = 60000)
    public void gridLinesAndHeadingsTurnOffAndThePermissionsStayTheirOwn() throws Exception {
        final JBook book = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        final Rectangle shown = new Rectangle(), hidden = new Rectangle();
        final BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        try {
            Thread.sleep(1000); // the frame shows and lays the book out
            JBookMouseTest.onEdt(() -> {
                book.rangeToPixels(3, 3, 3, 3, shown);
                book.setShowGridLines(false);
                book.setShowRowHeading(false);
                book.setShowColHeading(false);
                // G13 lies outside A1:E10, which the one-colour check scans.
                book.setActiveCell(12, 6);
                book.rangeToPixels(3, 3, 3, 3, hidden);
                java.awt.Graphics g = img.getGraphics();
                g.setClip(0, 0, book.getWidth(), book.getHeight());
                book.paint(g);
            });
            // A1:E10, empty and far from the active cell, is all one colour from the view's corner
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            // With equal default sizes D4 begins three columns and three rows from the corner once
            // the headings are gone, so x below hidden.x + 2 widths and y below hidden.y + 7
            // heights cover A1:E10.
            for (int x = 0; x < hidden.x + hidden.width * 2; x++)
                for (int y = 0; y < hidden.y + hidden.height * 7; y++)
                    colours.add(img.getRGB(x, y));
            assertEquals("colours", 1, colours.size());
            assertTrue(shown + " " + hidden, hidden.x < shown.x && hidden.y < shown.y);
            Robot robot = JBookMouseTest.robot();
            Rectangle cell = JBookMouseTest.onScreen(book, 12, 6, 12, 6);
            robot.mouseMove((int) cell.getCenterX(), (int) cell.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // Down then right from G13 must reach H14, row 13 column 7.
            JBookMouseTest.press(robot, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT);
            JBookMouseTest.onEdt(() -> {
                assertEquals("13,7", book.getActiveRow() + "," + book.getActiveCol());
                book.setAllowArrows(false);
                book.setAllowAutoFill(false);
                book.setAllowCellTextDlg(false);
                book.setAllowEditHeaders(false);
                book.setAllowFillRange(false);
                book.setAllowSelections(false);
                book.setAllowDesigner(false);
                book.setAllowObjectSelections(false);
                // The eight allow setters must read back false and leave the show values as set
                // above.
                assertEquals("false false false false false false false false / false false false true 2 2 1",
                        book.isAllowArrows() + " " + book.isAllowAutoFill() + " " + book.isAllowCellTextDlg() + " " + book.isAllowEditHeaders()
                        + " " + book.isAllowFillRange() + " " + book.isAllowSelections() + " " + book.isAllowDesigner() + " " + book.isAllowObjSelections()
                        + " / " + book.isShowGridLines() + " " + book.isShowRowHeading() + " " + book.isShowColHeading() + " " + book.isShowZeroValues()
                        + " " + book.getShowHScrollBar() + " " + book.getShowSelections() + " " + book.getShowTabs());
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * The cell editor, opened with F2 and typed into: it grows past its cell with the text, to the
     * right in a general cell and to the left in a right-aligned one that shows it at the right,
     * gives its selection to the book, and shows both lines of a pasted two-line text; in column A
     * a right- and bottom-aligned cell's editor shows its text at the bottom of a tall row, then
     * grows up with the text broken into lines at the sheet's edge, all of it in view. A text the
     * field would break at the editor's width grows the editor and stays on one line; a centred
     * cell's editor grows by the same on each side, with no cell frame drawn over it, and in the
     * last shown column on to the left, its text on one line; at 75% the editor's line is as tall
     * as the measured one, so a bottom cell's text keeps its descenders in view. A merged cell's
     * editor opens over the merged area, within the view where it passes the view's edge, the
     * book paints with no clip while it is open, and Enter stores its text in the merged cell; a
     * centred editor that reached the sheet's edge keeps its text there as it grows, and its caret
     * on its line after a typed space, and a narrow column's editor shows the last letter of its
     * lines.
     */
    @Test(timeout = 90000)
    public void theCellEditorGrowsWithItsTextGivesItsSelectionAndShowsPastedLines() throws Exception {
        JBook book = new JBook();
        CellFormat cf = book.getCellFormat(3, 4, 3, 4);
        cf.setHorizontalAlignment((short) 3);
        book.setCellFormat(cf, 3, 4, 3, 4);
        book.setRowHeight(7, 7, 1000, false, false);
        cf = book.getCellFormat(7, 0, 7, 0);
        cf.setHorizontalAlignment((short) 3);
        cf.setVerticalAlignment((short) 2);
        book.setCellFormat(cf, 7, 0, 7, 0);
        book.setCellFormat(cf, 9, 0, 9, 0);
        cf = book.getCellFormat(13, 2, 15, 6);
        cf.setHorizontalAlignment((short) 2);
        book.setCellFormat(cf, 13, 2, 15, 6);
        book.setCellFormat(cf, 11, 1, 11, 1);
        cf = book.getCellFormat(4, 1, 5, 2);
        cf.setMergeCells(true);
        book.setCellFormat(cf, 4, 1, 5, 2);
        book.setCellFormat(cf, 6, 5, 6, 9);
        JFrame frame = JBookMouseTest.shown(book);
        try {
            Robot robot = JBookMouseTest.robot();
            Rectangle cell = JBookMouseTest.onScreen(book, 1, 1, 1, 1);
            robot.mouseMove((int) cell.getCenterX(), (int) cell.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            JBookMouseTest.press(robot, KeyEvent.VK_F2);
            int[] sphinx = "sphinx of black quartz".chars().map(KeyEvent::getExtendedKeyCodeForChar).toArray();
            JBookMouseTest.press(robot, sphinx);
            MFTextArea editor = editor(book);
            Rectangle typed = new Rectangle(editor.getLocationOnScreen(), editor.getSize());
            assertTrue("editor " + typed + ", cell " + cell, typed.width > 2 * cell.width && typed.x >= cell.x - 2);
            int line = inkRows(robot.createScreenCapture(typed), new Rectangle(typed.getSize()))[1];
            robot.keyPress(KeyEvent.VK_SHIFT);
            for (int i = 0; i < 6; i++)
                JBookMouseTest.press(robot, KeyEvent.VK_LEFT);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            // Shift with six Left presses selects "quartz", offsets 16 to 22 of the 22 typed
            // characters.
            assertEquals(16 + "-" + 22, book.getTextSelectionStart() + "-" + book.getTextSelectionEnd());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("mice\nore"), null);
            robot.keyPress(KeyEvent.VK_CONTROL);
            JBookMouseTest.press(robot, KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            Rectangle pasted = new Rectangle(editor.getLocationOnScreen(), editor.getSize());
            int lines = inkRows(robot.createScreenCapture(pasted), new Rectangle(pasted.getSize()))[1];
            // The pasted "mice\nore" replaces "quartz" and adds a second line, so the ink must
            // stand more than 1.5 lines high.
            assertTrue("ink " + lines + " high, one line " + line, lines > 3 * line / 2);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            Rectangle right = JBookMouseTest.onScreen(book, 3, 4, 3, 4);
            robot.mouseMove((int) right.getCenterX(), (int) right.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // Typing into the selected cell opens the editor without F2.
            JBookMouseTest.press(robot, Arrays.copyOf(sphinx, 15)); // "sphinx of black"
            Rectangle left = new Rectangle(editor(book).getLocationOnScreen(), editor(book).getSize());
            // Its left edge lies more than a cell width left of E4, so it grew over D, while its
            // right edge stays within 2 pixels of E4's.
            assertTrue("editor " + left + ", cell " + right, left.x < right.x - right.width && left.x + left.width <= right.x + right.width + 2);
            // its text stands at its right: no ink in its left 40 pixels
            assertEquals(0, inkRows(robot.createScreenCapture(left), new Rectangle(40, left.height))[0]);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            Rectangle low = JBookMouseTest.onScreen(book, 7, 0, 7, 0);
            robot.mouseMove((int) low.getCenterX(), (int) low.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            JBookMouseTest.press(robot, "weekend".chars().map(KeyEvent::getExtendedKeyCodeForChar).toArray());
            Rectangle word = editor(book).modelToView(0);
            // In the 1000 twips row the first character's box must end within 6 pixels of the
            // editor's bottom.
            assertTrue("word " + word + ", editor " + editor(book).getSize(), word.y + word.height > editor(book).getHeight() - 6);
            JBookMouseTest.press(robot, " closure of the north lock and the south weir".chars().map(KeyEvent::getExtendedKeyCodeForChar).toArray());
            editor = editor(book);
            Rectangle up = new Rectangle(editor.getLocationOnScreen(), editor.getSize());
            Rectangle first = editor.modelToView(0), end = editor.modelToView(editor.getText().length());
            // In column A the editor cannot grow left, so it grows up: its top above A8's, its
            // bottom and left within 2 pixels of A8's.
            assertTrue("editor " + up + ", cell " + low, up.y < low.y && up.y + up.height <= low.y + low.height + 2 && up.x >= low.x - 2);
            assertTrue(first + " to " + end + " in " + up.getSize(), first.x >= 0 && first.y >= 0 && end.x <= up.width && end.y + end.height <= up.height);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            typeIn(robot, JBookMouseTest.onScreen(book, 10, 2, 10, 2), "sums rises seas passes");
            // Offset 22 is the end of "sums rises seas passes"; the same y there and at offset 0
            // means one line.
            assertEquals(editor(book).getText(), editor(book).modelToView(0).y, editor(book).modelToView(22).y);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            Rectangle centred = JBookMouseTest.onScreen(book, 13, 2, 13, 2);
            typeIn(robot, centred, "rough mark");
            Rectangle even = new Rectangle(editor(book).getLocationOnScreen(), editor(book).getSize());
            // The editor must overhang C14 by the same on the left and the right.
            assertEquals("editor " + even + ", cell " + centred, centred.x - even.x, even.x + even.width - centred.x - centred.width);
            // no frame line along the cell's top inside the editor
            assertEquals(0, inkRows(robot.createScreenCapture(new Rectangle(centred.x + 1, centred.y - 1, centred.width - 2, 4)), new Rectangle(centred.width - 2, 4))[0]);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            Rectangle last = JBookMouseTest.onScreen(book, 15, 6, 15, 6);
            typeIn(robot, last, "pilots board at the outer mark");
            Rectangle on = new Rectangle(editor(book).getLocationOnScreen(), editor(book).getSize());
            // Offset 30 ends "pilots board at the outer mark"; its line must be the first one.
            assertTrue("editor " + on + ", cell " + last, on.x < last.x - last.width && editor(book).modelToView(0).y == editor(book).modelToView(30).y);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            Rectangle merged = JBookMouseTest.onScreen(book, 4, 1, 5, 2);
            typeIn(robot, merged, "plum");
            Rectangle over = new Rectangle(editor(book).getLocationOnScreen(), editor(book).getSize());
            assertTrue("editor " + over + ", merged " + merged, over.x >= merged.x - 2 && over.y >= merged.y - 2 && over.x + over.width <= merged.x + merged.width + 2 && over.y + over.height <= merged.y + merged.height + 2);
            // Graphics of a new image has no clip set; painting while the merged cell's editor is
            // open must still go through.
            JBookMouseTest.onEdt(() -> book.paint(new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
            JBookMouseTest.press(robot, KeyEvent.VK_ENTER);
            assertEquals("plum", book.getText(4, 1));
            Rectangle past = JBookMouseTest.onScreen(book, 6, 5, 6, 9);
            typeIn(robot, JBookMouseTest.onScreen(book, 6, 5, 6, 5), "plum");
            over = new Rectangle(editor(book).getLocationOnScreen(), editor(book).getSize());
            // F7:J7 passes the view's edge: the editor starts exactly 2 pixels before it and ends
            // short of its right side.
            assertTrue("editor " + over + ", merged " + past, over.x == past.x - 2 && over.y == past.y - 2 && over.x + over.width < past.x + past.width);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            typeIn(robot, JBookMouseTest.onScreen(book, 11, 1, 11, 1), "sassy sis scissors class sits classic cassis");
            // Screen x of the first character once the editor has reached the sheet's edge; typing
            // more must not move it.
            int start = editor(book).getLocationOnScreen().x + editor(book).modelToView(0).x;
            JBookMouseTest.press(robot, " sissies crisis oasis".chars().map(KeyEvent::getExtendedKeyCodeForChar).toArray());
            assertEquals(start, editor(book).getLocationOnScreen().x + editor(book).modelToView(0).x);
            JBookMouseTest.press(robot, KeyEvent.VK_SPACE);
            // Offset 66 follows the typed space, 44 + 21 + 1 characters in, and must share the
            // first character's line.
            assertEquals(editor(book).modelToView(0).y, editor(book).modelToView(66).y);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            // 1100 twips leaves column A narrow enough for A10's text to break into several lines.
            JBookMouseTest.onEdt(() -> book.setColWidth(0, 0, 1100, false));
            typeIn(robot, JBookMouseTest.onScreen(book, 9, 0, 9, 0), "mammoth memo mummy maximum wham");
            // Offset 31 is the end of "mammoth memo mummy maximum wham"; its box must end above
            // the editor's inner bottom.
            Rectangle wham = editor(book).modelToView(31);
            assertTrue(wham + " in " + editor(book).getSize(), wham.y + wham.height <= editor(book).getHeight() - editor(book).getInsets().bottom);
            JBookMouseTest.press(robot, KeyEvent.VK_ESCAPE);
            JBookMouseTest.onEdt(() -> book.setViewScale(75));
            typeIn(robot, JBookMouseTest.onScreen(book, 18, 1, 18, 1), "gypsy");
            // At 75% offset 5 ends "gypsy"; its box ending above the inner bottom keeps the line's
            // descenders uncut.
            Rectangle small = editor(book).modelToView(5);
            assertTrue(small + " in " + editor(book).getSize(), small.y + small.height <= editor(book).getHeight() - editor(book).getInsets().bottom);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Clicks the cell's centre and types, so the first key opens the editor.
     */
    private static void typeIn(Robot robot, Rectangle cell, String text) throws InterruptedException {
        robot.mouseMove((int) cell.getCenterX(), (int) cell.getCenterY());
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        JBookMouseTest.press(robot, text.chars().map(KeyEvent::getExtendedKeyCodeForChar).toArray());
    }

    private static MFTextArea editor(JBook book) {
        MFTextArea editor = null;
        for (Component c : book.getComponents())
            editor = c instanceof MFTextArea && c.isVisible() ? (MFTextArea) c : editor;
        return editor;
    }

    /**
     * A row never sized grows to its tallest font, also one typed in the cell editor in one font;
     * a row of plain text and a sized row keep their heights, a format leaves a hidden row hidden
     * and a row of three lines taller than its font at its height. Auto-fit, a larger font and an
     * entry typed in two fonts give a row of three lines the height of all three. A font grows
     * rows past the last used one and beside lines the row was never fitted to, a wrapped title
     * merged over columns keeps its row at one line and a wrapped word wider than its column
     * takes a letter a line. A text typed in one font into a wrapped cell grows its row to its
     * lines, each of which begins with its word, not with the space it broke at; a text's leading
     * spaces stay on its first line, a minus sign and a slash on the line of their digits.
     */
    @Test(timeout = 60000)
    public void aRowNeverSizedGrowsToItsTallestFont() throws Exception {
        JBook book = new JBook();
        // Row 6 is sized to 300 before any font is set, so its 20 point text must not grow it.
        book.setRowHeight(5, 5, 300, false, false);
        for (int row : new int[] {1, 3, 5}) {
            book.setText(row, 1, "Total due");
            CellFormat cf = book.getCellFormat(row, 1, row, 1);
            cf.setFontSize(row == 3 ? 200 : 400);
            book.setCellFormat(cf, row, 1, row, 1);
        }
        book.setText(7, 1, "Hidden");
        book.setRowHeight(7, 7, 400, false, true);
        book.setRowHidden(7, 7, true);
        book.setText(9, 1, "North\nSouth\nEast");
        book.setRowHeight(9, 9, 765, false, true);
        CellFormat bold = book.getCellFormat(7, 1, 9, 1);
        bold.setFontBold(true);
        book.setCellFormat(bold, 7, 1, 9, 1);
        // Read before unhiding: the bold format must leave row 8 hidden.
        String hidden = book.isRowHidden(7) + " ";
        book.setRowHidden(7, 7, false);
        Rectangle[] box = new Rectangle[3];
        BufferedImage img = paint(book, new int[][] {{1, 1, 1, 1}, {3, 1, 3, 1}, {9, 1, 9, 1}}, box);
        // the 20 point text paints whole in its row, twice as tall as the plain text (a 255 twips row cuts it off)
        assertTrue("big " + inkRows(img, box[0])[1] + " vs plain " + inkRows(img, box[1])[1],
                inkRows(img, box[0])[1] > inkRows(img, box[1])[1] * 2);
        assertEquals("lines of the bold text", 3, inkRows(img, box[2])[0]);
        // bold keeps row 13 at 600, auto-fit gives it its three lines; in it a 10 + 20 + 20 point
        // entry is typed in E14, then 28 points set on D14
        book.setColWidth(3, 4, 8000, false);
        book.setText(13, 3, "North\nSouth\nEast");
        book.setRowHeight(13, 13, 600, false, true);
        CellFormat big = book.getCellFormat(13, 3, 13, 3);
        big.setFontBold(true);
        book.setCellFormat(big, 13, 3, 13, 3);
        String fitted = book.getRowHeight(13) + " ";
        book.setRowHeightAuto(13, 0, 13, 4, true); // the model's row1, col1, row2, col2
        fitted += book.getRowHeight(13) + " ";
        book.setColWidthTwips(8, 8, 500, false);
        CellFormat wrap = book.getCellFormat(23, 8, 23, 8);
        wrap.setWordWrap(true);
        book.setCellFormat(wrap, 23, 8, 23, 8);
        JFrame editing = JBookMouseTest.shown(book);
        JBookMouseTest.onEdt(() -> {
            book.setActiveCell(23, 8);
            book.startEdit(false, true, false);
            ((BookModelImpl) book.getBookModelImpl()).getController().insertString("mild mint milk");
        });
        JBookMouseTest.onEdt(book::endEdit);
        for (int row : new int[] {11, 13}) {
            JBookMouseTest.onEdt(() -> {
                book.setActiveCell(row, row == 11 ? 1 : 4);
                book.startEdit(false, true, false);
                Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
                // B12 gets an empty insert, then 20 points, then "Tall": a row fitted to the typed
                // font alone. E14 gets "North" at 10 points and the rest at 20.
                controller.insertString(row == 11 ? "" : "North");
                Format format = controller.getEditFormat();
                format.setFontSizeInPoints(20);
                controller.setEditFormat(format);
                controller.insertString(row == 11 ? "Tall" : "\nSouth\nEast");
            });
            JBookMouseTest.onEdt(book::endEdit);
        }
        JBookMouseTest.onEdt(editing::dispose);
        String typed = book.getRowHeight(13) + " ";
        big.setFontSize(560);
        book.setCellFormat(big, 13, 3, 13, 3);
        assertEquals("510 255 300 true 400 765 510 600 765 1275 2142", book.getRowHeight(1) + " " + book.getRowHeight(3) + " " + book.getRowHeight(5)
                + " " + hidden + book.getRowHeight(7) + " " + book.getRowHeight(9) + " " + book.getRowHeight(11) + " " + fitted + typed
                + book.getRowHeight(13));
        // 16 points on B16:B18 beside three lines never fitted in A16 and past the last used row;
        // a wrapped title merged over C20:F20 paints on one line; a wrapped word wider than its
        // column takes a letter a line
        book.setText(15, 0, "Oak\nBirch\nWillow");
        CellFormat past = book.getCellFormat(15, 1, 17, 1);
        past.setFontSize(320);
        book.setCellFormat(past, 15, 1, 17, 1);
        book.setText(19, 2, "Quarterly revenue by region");
        CellFormat title = book.getCellFormat(19, 2, 19, 5);
        title.setMergeCells(true);
        title.setWordWrap(true);
        book.setCellFormat(title, 19, 2, 19, 5);
        // 150 twips holds one letter of "MWM" a line.
        book.setColWidthTwips(6, 6, 150, false);
        book.setText(21, 6, "MWM");
        CellFormat narrow = book.getCellFormat(21, 6, 21, 6);
        narrow.setWordWrap(true);
        book.setCellFormat(narrow, 21, 6, 21, 6);
        book.setRowHeightAuto(21, 0, 21, 6, true);
        // in a 40 pixel column leading spaces stay with the word after them, a minus sign and a
        // slash with their digits, and spaces wider than the column take no lines of blanks
        book.setColWidthTwips(9, 9, 600, false);
        // "%30s" pads "b" to 30 characters with 29 leading spaces, wider than the 40 pixel column.
        String[] texts = {"   harbour", "to -45 at", "on 1/45 at", String.format("%30s", "b")};
        for (int i = 0; i < texts.length; i++)
            book.setText(25 + i, 9, texts[i]);
        CellFormat lead = book.getCellFormat(25, 9, 28, 9);
        lead.setWordWrap(true);
        book.setCellFormat(lead, 25, 9, 28, 9);
        book.setRowHeightAuto(25, 0, 28, 9, true);
        // 16 points give 16 × 25.5 = 408 on B16:B18 though A16 holds three lines; G22's three
        // letters, I24's three words and the lines that keep "-45" and "1/45" whole each give 765.
        assertEquals("408 408 408 255 765 765 510 765 765 510", book.getRowHeight(15) + " " + book.getRowHeight(16) + " " + book.getRowHeight(17) + " "
                + book.getRowHeight(19) + " " + book.getRowHeight(21) + " " + book.getRowHeight(23) + " " + book.getRowHeight(25) + " "
                + book.getRowHeight(26) + " " + book.getRowHeight(27) + " " + book.getRowHeight(28));
        // and the grid paints it a letter a line, the typed text a word a line, every line's ink
        // beginning within a pixel of the leftmost
        book.setTopRow(15);
        img = paint(book, new int[][] {{21, 6, 21, 6}, {23, 8, 23, 8}, {26, 9, 26, 9}}, box);
        assertEquals(3 + " " + 3, inkRows(img, box[0])[0] + " " + inkRows(img, box[2])[0]);
        // Left starts at I24's right edge and shrinks to the leftmost dark pixel's x; the inner
        // loop's bound shrinks with it.
        int left = box[1].x + box[1].width;
        for (int y = box[1].y + 1; y < box[1].y + box[1].height - 1; y++)
            for (int x = box[1].x + 1; x < left; x++)
                left = dark(img, x, y) ? x : left;
        // The strip ends at left + 3 and inkRows drops its last column, so a line's ink must reach
        // left + 1 to count; three runs there, as in the whole box, means no line starts more than
        // a pixel right of the leftmost.
        assertEquals("3 3", inkRows(img, box[1])[0] + " " + inkRows(img, new Rectangle(box[1].x, box[1].y, left - box[1].x + 3, box[1].height))[0]);
    }

    /** A long text stops at its cell's edge beside a number or a formula, and runs on over an empty cell. */
    @Test(timeout = 60000)
    public void aLongTextRunsOnOnlyIntoEmptyCells() throws Exception {
        JBook book = new JBook();
        for (int row = 3; row <= 5; row++)
            book.setText(row, 0, "Quarterly sales summary for the north");
        // A number in B4 and a formula in B5 must stop the text at A's edge; B6 stays empty.
        book.setNumber(3, 1, 7);
        book.setFormula(4, 1, "1+2");
        Rectangle[] box = new Rectangle[3];
        BufferedImage img = paint(book, new int[][] {{3, 1, 3, 1}, {4, 1, 4, 1}, {5, 1, 5, 1}}, box);
        for (Rectangle b : box)
            b.width /= 2; // the left half of B, left of the right-aligned numbers
        assertEquals("beside a number", 0, ink(img, box[0]));
        assertEquals("beside a formula", 0, ink(img, box[1]));
        assertTrue("beside an empty cell", ink(img, box[2]) > 0);
    }

    /**
     * A right-aligned text cut at its cell's left edge beside a number keeps the grid line there;
     * the edge it runs over beside an empty cell stays clear.
     */
    @Test(timeout = 60000)
    public void aTextCutAtItsLeftEdgeKeepsTheGridLine() throws Exception {
        JBook book = new JBook();
        for (int row = 3; row <= 5; row += 2) {
            book.setText(row, 2, "Quarterly sales summary for the north");
            CellFormat cf = book.getCellFormat(row, 2, row, 2);
            cf.setHorizontalAlignment((short) 3);
            book.setCellFormat(cf, row, 2, row, 2);
        }
        // Only row 4 gets a number beside C4; row 6's text runs on over empty B6.
        book.setNumber(3, 1, 7);
        Rectangle[] box = new Rectangle[2];
        BufferedImage img = paint(book, new int[][] {{3, 2, 3, 2}, {5, 2, 5, 2}}, box);
        int[] line = new int[2];
        for (int i = 0; i < 2; i++) // pixels of the cell's left edge in the grid line's colour, as in the empty row above
            for (int y = box[i].y + 1; y < box[i].y + box[i].height - 1; y++)
                line[i] += img.getRGB(box[i].x, y) == img.getRGB(box[i].x, box[i].y - 2) ? 1 : 0;
        // Beside B4's number every inner pixel of C4's left edge is grid line; over empty B6 none
        // is.
        assertEquals("beside a number, over an empty cell", (box[0].height - 2) + " 0", line[0] + " " + line[1]);
    }
}
