package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.calnodor.util.Format;
import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.WriteParams;

/** Editing a JBook: copy and paste, insert and delete, sort, find and replace. */
public class JBookEditingTest extends BehindTrialCheck {
    private final JBook book = new JBook();

    @Test
    public void pastedFormulasFollowTheirCellsAndPasteSpecialTakesValues() throws Exception {
        book.setNumber(0, 0, 1);
        book.setFormula(0, 1, "A1*10");
        book.recalc();
        paste(false, 0, 1, 2, 1);
        // the pasted formula's new precedent is empty: it reads as 0, and the source keeps its value
        assertEquals("0", book.getText(2, 1));
        assertEquals(10, book.getNumber(0, 1), 0);
        book.setNumber(2, 0, 4);
        book.recalc();
        assertEquals(40, book.getNumber(2, 1), 0);
        book.setSelection(0, 3, 0, 3);
        book.editPasteSpecial(Constants.eCopyValues);
        assertEquals("10", book.getFormula(0, 3));
        // a cut cell moves, and the formulas that point at it follow it
        paste(true, 0, 0, 0, 4);
        book.setNumber(0, 4, 3);
        book.recalc();
        assertEquals("", book.getText(0, 0));
        assertEquals(30, book.getNumber(0, 1), 0);
        // the clip keeps formulas as entries: pasted back, B1's formula stays a formula
        book.setSelection(0, 1, 0, 1);
        String clip = book.getClip();
        book.setSelection(5, 1, 5, 1);
        book.setClip(clip);
        assertEquals("=E1*10 30", clip.trim() + " " + book.getText(5, 1));
    }

    /** Copies (or cuts) the cell at row, col and pastes it at toRow, toCol. */
    private void paste(boolean cut, int row, int col, int toRow, int toCol) throws Exception {
        book.setSelection(row, col, row, col);
        if (cut)
            book.editCut();
        else
            book.editCopy();
        book.setSelection(toRow, toCol, toRow, toCol);
        book.editPaste();
    }

    @Test
    public void insertAndDeleteAdjustFormulas() throws Exception {
        book.setNumber(0, 0, 5);
        book.setNumber(1, 0, 7);
        book.setFormula(2, 0, "SUM(A1:A2)");
        book.insertRange(1, 0, 1, Constants.kMaxCol, Constants.eShiftRows);
        book.setNumber(1, 0, 1);
        book.recalc();
        assertEquals(13, book.getNumber(3, 0), 0);
        book.setFormula(0, 1, "A1+1");
        book.deleteRange(0, 0, 0, 0, Constants.eShiftHorizontal);
        book.recalc();
        assertEquals("#REF!", book.getText(0, 0));
    }

    @Test
    public void sheetsInsertRenameAndDeleteWithFormulasFollowing() throws Exception {
        book.insertSheets(1, 2);
        book.setSheet(1);
        book.setNumber(0, 0, 42);
        book.setSheet(0);
        book.setFormula(0, 0, "Sheet2!A1+1");
        book.setSheetName(1, "Data");
        book.deleteSheets(2, 1);
        book.recalc();
        assertEquals("Data!A1+1 43 2", book.getFormula(0, 0) + " " + book.getText(0, 0) + " " + book.getNumSheets());
    }

    @Test
    public void sortByTwoKeysAndByColumns() throws Exception {
        String[] rows = {"b", "3", "a", "1", "a", "2", "10", "x"};
        for (int i = 0; i < rows.length; i++)
            book.setEntry(i / 2, i % 2, rows[i]);
        book.sort(0, 0, 3, 1, true, new int[] {1, -2});
        assertEquals("10 a2 a1 b3", book.getText(0, 0) + " " + book.getText(1, 0) + book.getText(1, 1) + " "
                + book.getText(2, 0) + book.getText(2, 1) + " " + book.getText(3, 0) + book.getText(3, 1));
        book.sort(0, 0, 1, 1, false, new int[] {-1});
        assertEquals("x10 2a", book.getText(0, 0) + book.getText(0, 1) + " " + book.getText(1, 0) + book.getText(1, 1));
    }

    @Test(timeout = 60000)
    public void findAndReplaceInValuesAndFormulas() throws Exception {
        book.setText(0, 0, "apple");
        book.setText(2, 1, "pineapple");
        book.setFormula(3, 3, "LEN(\"apple\")");
        book.setSelection(0, 0, 0, 0);   // one cell selected: the whole sheet is searched
        FindReplaceInfo found = book.findFirst("apple", FindReplaceInfo.kInValues);
        assertEquals("0,0", found.getRow() + "," + found.getCol());
        found = book.findNext("apple", FindReplaceInfo.kInValues, found);
        assertEquals("2,1", found.getRow() + "," + found.getCol());
        assertNull(book.findNext("apple", FindReplaceInfo.kInValues, found));
        found = book.findFirst(3, 2, 9, 9, "apple", FindReplaceInfo.kInFormulas);
        assertEquals("3,3", found.getRow() + "," + found.getCol());
        assertNull(book.findFirst("pear", FindReplaceInfo.kInValues));
        found = book.findFirst("apple", FindReplaceInfo.kInValues);
        assertTrue(book.replace("apple", "pear", FindReplaceInfo.kReplaceAll, found));
        assertEquals("pear pinepear", book.getText(0, 0) + " " + book.getText(2, 1));
        book.setText(4, 0, "Pear");
        found = book.findFirst("Pear", FindReplaceInfo.kMatchCase);
        assertEquals("4,0", found.getRow() + "," + found.getCol());
        // replaced in a formula, the cell keeps a formula and shows its value
        book.setNumber(2, 3, 250);
        book.setEntry(5, 5, "=D3*2");
        found = book.findFirst(5, 5, 5, 5, "D3", FindReplaceInfo.kInFormulas);
        assertTrue(book.replace("D3", "(D3+1)", 0, found));
        book.recalc();
        assertEquals("502", book.getText(5, 5));
        // a '*' in the search text: the match runs to the end of what follows it
        book.setText(6, 0, "apple pie");
        found = book.findFirst(6, 0, 6, 0, "a*e", FindReplaceInfo.kInValues);
        assertTrue(book.replace("a*e", "X", 0, found));
        assertEquals("X pie", book.getText(6, 0));
        // a '*' at the end takes the rest of the text, and '*' alone replaces the whole text once
        String[][] stars = { { "mango chutney", "man*", "X" }, { "tomato", "o*", "tX" }, { "kiwi", "*", "X" } };
        for (String[] star : stars) {
            book.setText(8, 0, star[0]);
            assertTrue(book.replace(star[1], "X", 0, book.findFirst(8, 0, 8, 0, star[1], FindReplaceInfo.kInValues)));
            assertEquals(star[2], book.getText(8, 0));
        }
        book.setText(8, 1, "mango chutney");
        found = book.findFirst(8, 1, 8, 1, "man*", FindReplaceInfo.kMatchEntireCells);
        assertEquals("8,1", found.getRow() + "," + found.getCol());
        // every cell a '*' pattern covers whole, found over sheets by rows and columns first
        book.setNumSheets(2);
        book.setText(0, 8, 2, "banana");
        book.setText(1, 8, 3, "bread and bed");
        String where = "";
        for (String pattern : new String[] { "*a", "b*d" }) {
            found = book.findFirst(8, 2, 8, 3, 0, 1, pattern, FindReplaceInfo.kMatchEntireCells);
            where += found.getSheet() + ":" + found.getRow() + "," + found.getCol() + " ";
        }
        assertEquals("0:8,2 1:8,3", where.trim());
        // a formula's value is found before anything else reads it
        book.setFormula(7, 7, "\"gr\"&\"een\"");
        found = book.findFirst("green", FindReplaceInfo.kInValues);
        assertEquals("7,7", found.getRow() + "," + found.getCol());
    }

    /**
     * In the cell editor, setTextSelection selects part of the text, bold goes to it, and Enter keeps
     * the runs; a new text, set or replaced, keeps none of them.
     */
    @Test(timeout = 60000)
    public void boldSetOnTextSelectedInTheCellEditorIsEntered() throws Exception {
        JFrame frame = JBookMouseTest.shown(book);
        String[] runs = new String[5];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A1: bold on "world"; A2: italic on "hello", then bold on "lo wo" across both fonts
                int[][] steps = { { 0, 6, 11, 1 }, { 1, 0, 5, 0 }, { 1, 3, 8, 1 } };
                Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
                book.setText(0, 0, "hello world");
                book.setText(1, 0, "hello world");
                for (int[] step : steps) {
                    book.setActiveCell(step[0], 0);
                    book.startEdit(false, true, false);
                    book.setTextSelection(step[1], step[2]);
                    Format format = controller.getEditFormat();
                    if (step[3] == 1)
                        format.setFontBold(true);
                    else
                        format.setFontItalic(true);
                    controller.setEditFormat(format);
                    book.endEdit();
                }
                JBook back = new JBook();
                back.readFromBlob(book.writeToBlob(new WriteParams(Constants.eFileExcel97)), new ReadParams());
                for (int i = 0; i < 4; i++) {
                    JBook b = i % 2 == 0 ? book : back;
                    b.setActiveCell(i / 2, 0);
                    runs[i] = b.getText(i / 2, 0) + " " + java.util.Arrays.toString(b.getTextFormatPositions());
                    for (CellFormat f : b.getTextFormats())
                        runs[i] += " " + (f.isFontBold() ? "B" : "-") + (f.isFontItalic() ? "I" : "-");
                }
                book.setText(0, 0, "good night");
                book.replace("world", "there", 0, book.findFirst(1, 0, 1, 0, "world", FindReplaceInfo.kInValues));
                book.setActiveCell(0, 0);
                runs[4] = java.util.Arrays.toString(book.getTextFormatPositions());
                book.setActiveCell(1, 0);
                runs[4] += java.util.Arrays.toString(book.getTextFormatPositions());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        assertEquals("hello world [0, 6] -- B-", runs[0]);
        assertEquals("hello world [0, 3, 5, 8] -I BI B- --", runs[2]);
        assertEquals(runs[0] + runs[2], runs[1] + runs[3]);
        assertEquals("[0][0]", runs[4]);
    }

    /** Text that reads as a number stays text in the cell editor: typed after the mark ', and opened and changed. */
    @Test(timeout = 60000)
    public void textThatReadsAsANumberStaysTextWhenEdited() throws Exception {
        JFrame frame = JBookMouseTest.shown(book);
        try {
            JBookMouseTest.onEdt(() -> book.setText(1, 0, "007"));
            Robot robot = JBookMouseTest.robot();
            Rectangle a1 = JBookMouseTest.onScreen(book, 0, 0, 0, 0);
            robot.mouseMove((int) a1.getCenterX(), (int) a1.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // A1 takes '007, Enter goes on to A2, which F2 opens and a 1 extends
            JBookMouseTest.press(robot, KeyEvent.VK_QUOTE, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_7, KeyEvent.VK_ENTER);
            JBookMouseTest.press(robot, KeyEvent.VK_F2, KeyEvent.VK_1, KeyEvent.VK_ENTER);
            assertEquals("007 0071", book.getText(0, 0) + " " + book.getText(1, 0));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** Bold set with no text selected goes to what is typed next: in an empty cell, and inside a text. */
    @Test(timeout = 60000)
    public void boldSetWithNothingSelectedGoesToTheTextTypedNext() throws Exception {
        JFrame frame = JBookMouseTest.shown(book);
        Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
        String[] runs = new String[2];
        JBookMouseTest.onEdt(() -> book.setText(1, 0, "hello world"));
        for (int row = 0; row < 2; row++) {
            int cell = row;
            JBookMouseTest.onEdt(() -> {
                book.setActiveCell(cell, 0);
                book.startEdit(false, true, false);
                book.setTextSelection(cell * 5, cell * 5);
                Format format = controller.getEditFormat();
                format.setFontBold(true);
                controller.setEditFormat(format);
                controller.insertString("sum");
            });
            JBookMouseTest.onEdt(() -> {
                book.endEdit();
                runs[cell] = book.getText(cell, 0) + " " + java.util.Arrays.toString(book.getTextFormatPositions());
                for (CellFormat f : book.getTextFormats())
                    runs[cell] += " " + (f.isFontBold() ? "B" : "-");
            });
        }
        SwingUtilities.invokeAndWait(() -> frame.dispose());
        assertEquals("sum [0] B", runs[0]);
        assertEquals("hellosum world [0, 5, 8] - B -", runs[1]);
    }

    /** An edit that clears the cell starts in the book's font: what is typed in it is entered upright. */
    @Test(timeout = 60000)
    public void textTypedInAClearingEditIsNotItalic() throws Exception {
        JFrame frame = JBookMouseTest.shown(book);
        Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
        String[] entered = new String[1];
        try {
            JBookMouseTest.onEdt(() -> {
                book.startEdit(true, true, false);
                controller.insertString("abc");
                book.endEdit();
                entered[0] = book.getText(0, 0) + " " + book.getCellFormat(0, 0, 0, 0).isFontItalic();
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
        assertEquals("abc false", entered[0]);
    }

    /** A cell's own leading ' stays through a replace and a values-only text file; an entry's ' marks text. */
    @Test
    public void aTextsOwnApostropheStaysThroughReplaceAndAValuesOnlyFile() throws Exception {
        book.setText(0, 0, "'Tis so");
        book.setText(1, 0, "plain text");
        book.setEntry(2, 0, "'007");
        assertTrue(book.replace("so", "not", 0, book.findFirst(0, 0, 0, 0, "so", FindReplaceInfo.kInValues)));
        assertTrue(book.replace("plain", "'quoted", 0, book.findFirst(1, 0, 1, 0, "plain", FindReplaceInfo.kInValues)));
        assertEquals("'Tis not|'quoted text|007", book.getText(0, 0) + "|" + book.getText(1, 0) + "|" + book.getText(2, 0));
        // read back: a values-only file keeps the texts' own ', the entries file its marked 007 as text
        String read = "";
        for (short type : new short[] {Constants.eFileTabbedTextValuesOnly, Constants.eFileTabbedText}) {
            JBook back = new JBook();
            back.readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams());
            read += back.getText(0, 0) + "|" + back.getText(1, 0) + "|" + back.getText(2, 0) + " ";
        }
        assertEquals("'Tis not|'quoted text|7 'Tis not|'quoted text|007 ", read);
    }

    /**
     * Runs stay on their characters, typed with real keys: bold on "20" of 2024 (edited as '2024)
     * and a 5 typed after it; a 2 typed before a bold run once the caret moved takes the plain font
     * before it; "do " typed in the edit bar moves the bold run on.
     */
    @Test(timeout = 60000)
    public void runsStayOnTheirCharactersWhileEditing() throws Exception {
        JFrame frame = JBookMouseTest.shown(book);
        Controller controller = ((BookModelImpl) book.getBookModelImpl()).getController();
        JBookMouseTest.Step bold = () -> {
            Format format = controller.getEditFormat();
            format.setFontBold(true);
            controller.setEditFormat(format);
        };
        String[] runs = new String[3];
        try {
            JBookMouseTest.onEdt(() -> {
                book.setShowEditBar(true);
                book.setText(0, 0, "2024");
                book.setText(1, 0, "Room 222");
                book.setText(2, 0, "Pay now: 40");
            });
            Robot robot = JBookMouseTest.robot();
            click(robot, JBookMouseTest.onScreen(book, 0, 0, 0, 0));
            JBookMouseTest.press(robot, KeyEvent.VK_F2, KeyEvent.VK_HOME, KeyEvent.VK_RIGHT);
            robot.keyPress(KeyEvent.VK_SHIFT);
            JBookMouseTest.press(robot, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            JBookMouseTest.onEdt(bold);
            JBookMouseTest.press(robot, KeyEvent.VK_ENTER);
            click(robot, JBookMouseTest.onScreen(book, 0, 0, 0, 0));
            JBookMouseTest.press(robot, KeyEvent.VK_F2, KeyEvent.VK_END, KeyEvent.VK_5, KeyEvent.VK_ENTER, KeyEvent.VK_F2);
            JBookMouseTest.onEdt(() -> {
                book.setTextSelection(6, 8);
                bold.run();
            });
            JBookMouseTest.press(robot, KeyEvent.VK_END, KeyEvent.VK_LEFT, KeyEvent.VK_LEFT, KeyEvent.VK_2, KeyEvent.VK_ENTER, KeyEvent.VK_F2);
            JBookMouseTest.onEdt(() -> {
                book.setTextSelection(4, 7);
                bold.run();
            });
            JBookMouseTest.press(robot, KeyEvent.VK_ENTER);
            click(robot, JBookMouseTest.onScreen(book, 2, 0, 2, 0));
            Component bar = editBar(book);
            click(robot, new Rectangle(bar.getLocationOnScreen(), bar.getSize()));
            JBookMouseTest.press(robot, KeyEvent.VK_HOME, KeyEvent.VK_D, KeyEvent.VK_O, KeyEvent.VK_SPACE, KeyEvent.VK_ENTER);
            JBookMouseTest.onEdt(() -> {
                for (int row = 0; row < 3; row++) {
                    book.setActiveCell(row, 0);
                    runs[row] = book.getText(row, 0) + " " + java.util.Arrays.toString(book.getTextFormatPositions());
                    for (CellFormat f : book.getTextFormats())
                        runs[row] += " " + (f.isFontBold() ? "B" : "-");
                }
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
        assertEquals("20245 [0, 2] B -", runs[0]);
        assertEquals("Room 2222 [0, 7] - B", runs[1]);
        assertEquals("do Pay now: 40 [0, 7, 10] - B -", runs[2]);
    }

    private static void click(Robot robot, Rectangle r) throws InterruptedException {
        robot.mouseMove((int) r.getCenterX(), (int) r.getCenterY());
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        JBookMouseTest.idle();
    }

    /** The edit bar's field among the book's components. */
    private static Component editBar(Container c) {
        for (Component k : c.getComponents()) {
            Component bar = k instanceof TextArea && !(k instanceof MFTextArea) ? k : k instanceof Container ? editBar((Container) k) : null;
            if (bar != null)
                return bar;
        }
        return null;
    }

    @Test
    public void copiedCellsReachTheSystemClipboard() throws Exception {
        book.setText(0, 0, "east");
        book.setNumber(0, 1, 12);
        book.setSelection(0, 0, 0, 1);
        book.editCopy();
        Object text = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor);
        assertEquals("east\t12", text.toString().trim());
    }

    /** The shortcut menu's format painter item starts format paint, and a second choice ends it. */
    @Test
    public void formatPainterItemOfTheShortcutMenuStartsAndEndsFormatPaint() throws Exception {
        book.setSelection("B2:C3");
        com.f1j.swing.ss.UIFactory menu = new com.f1j.swing.ss.UIFactory(book);
        menu.handleCommand(315, 0, null);
        assertTrue(book.isFormatPaintMode());
        menu.handleCommand(315, 0, null);
        assertTrue(!book.isFormatPaintMode());
    }

    @Test
    public void headerSelectionsSetThroughTheBookReadBackAsSet() throws Exception {
        book.setRowHeaderSelected(true);
        book.setTopLeftHeaderSelected(true);
        assertEquals("true true false", book.isRowHeaderSelected() + " " + book.isTopLeftHeaderSelected() + " " + book.isColHeaderSelected());
    }
}
