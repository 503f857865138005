package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.WriteParams;

/** A book written in each file type the writer offers and read back into a new JBook. */
public class JBookFileTest extends BehindTrialCheck implements Constants {
    /** Numbers, text with a hyperlink, formulas, a defined name, two sheets, formats, a column width, frozen panes and a merged range. */
    public static JBook makeBook() throws Exception {
        JBook book = new JBook();
        book.setNumSheets(2);
        book.setSheetName(1, "Second");
        book.setNumber(0, 0, 1.5);
        book.setNumber(1, 0, 2.25);
        book.setText(0, 1, "hello");
        book.addHyperlink(0, 0, 1, 0, 1, "http://localhost/", com.f1j.spreadsheet.Hyperlink.kURLAbs, "tip");
        book.setFormula(2, 0, "SUM(A1:A2)");
        book.setDefinedName("Total", "$A$3");
        book.setNumber(1, 0, 0, 7);
        book.setFormula(1, 1, 0, "A1*2");
        CellFormat format = book.getCellFormat(0, 0, 0, 0);
        format.setValueFormat("0.00");
        format.setFontBold(true);
        format.setBottomBorder(CellFormat.eBorderThin);
        format.setPattern((short) 1);
        format.setPatternFG(0xFF0000);
        book.setCellFormat(format, 0, 0, 0, 0);
        book.setColWidth(1, 5000);
        book.setFixedRows(0, 3);
        book.setFixedCols(0, 1);
        CellFormat merge = book.getCellFormat(4, 0, 4, 2);
        merge.setMergeCells(true);
        book.setCellFormat(merge, 4, 0, 4, 2);
        book.recalc();
        return book;
    }

    static JBook readBack(short type) throws Exception {
        byte[] file = makeBook().writeToBlob(new WriteParams(type));
        JBook book = new JBook();
        assertEquals(type, book.readFromBlob(file, new ReadParams()).getFileType());
        return book;
    }

    /** Values, formulas, the name, the sheets, the formats, the width, the frozen panes and (where the type keeps it) the merge. */
    static void assertSameBook(JBook book, boolean merged) throws Exception {
        JBook made = makeBook();
        assertEquals(2, book.getNumSheets());
        assertEquals("Second", book.getSheetName(1));
        assertEquals("1.50", book.getFormattedText(0, 0, 0));
        assertEquals("hello", book.getText(0, 0, 1));
        assertEquals(made.getFormula(0, 2, 0), book.getFormula(0, 2, 0));
        assertEquals(made.getFormula(1, 1, 0), book.getFormula(1, 1, 0));
        assertEquals("$A$3", book.getDefinedName("Total"));
        book.recalc();
        assertEquals(3.75, book.getNumber(0, 2, 0), 0);
        assertEquals(14, book.getNumber(1, 1, 0), 0);
        CellFormat format = book.getCellFormat(0, 0, 0, 0, 0, 0);
        assertEquals("0.00", format.getValueFormat());
        assertTrue(format.isFontBold());
        assertEquals(CellFormat.eBorderThin, format.getBottomBorder());
        assertEquals(1, format.getPattern());
        assertEquals(0xFF0000, format.getPatternFG());
        book.setSheet(0);
        assertEquals(5000, book.getColWidth(1));
        assertEquals(3, book.getFixedRows());
        assertEquals(1, book.getFixedCols());
        CellRange range = ((BookImpl) book.getBook()).getSheetAt(0).getMergedRange(4, 0);
        assertEquals(merged, range != null && range.getCol2() == 2);
    }

    @Test
    public void excel97() throws Exception {
        assertSameBook(readBack(eFileExcel97), true);
    }

    /** The older Excel format has no merged cells. */
    @Test
    public void excel5() throws Exception {
        assertSameBook(readBack(eFileExcel5), false);
    }

    @Test
    public void excel97And5() throws Exception {
        assertSameBook(readBack(eFileExcel97And5), true);
    }

    @Test
    public void native3() throws Exception {
        assertSameBook(readBack(eFileFormulaOne3), true);
    }

    @Test
    public void native6() throws Exception {
        assertSameBook(readBack(eFileFormulaOne6), true);
    }

    /** Also the book read, written again (as the Designer saves a file it opened). */
    @Test
    public void native7() throws Exception {
        JBook book = readBack(eFileFormulaOne7);
        assertSameBook(book, true);
        JBook again = new JBook();
        again.readFromBlob(book.writeToBlob(new WriteParams(eFileFormulaOne7)), new ReadParams());
        assertSameBook(again, true);
    }

    /**
     * A sheet's view options and header texts read back from the native type, row headers off apart from the column ones;
     * grid lines and headings turned off in the fields the painter reads are not painted once read from the native type
     * and Excel 97, and the permissions the same records carry come back as they were.
     */
    @Test(timeout = 60000)
    public void viewOptions() throws Exception {
        JBook book = new JBook();
        book.setAllowResize(false);
        book.setAllowInCellEditing(false);
        book.setShowRowHeading(false);
        book.setColText(1, "Price");
        book.setHeaderHeight(600);
        JBook back = new JBook();
        back.readFromBlob(book.writeToBlob(new WriteParams(eFileFormulaOne7)), new ReadParams());
        assertEquals("false false false true Price 600", back.isAllowResize() + " " + back.isAllowInCellEditing() + " "
                + back.isShowRowHeading() + " " + back.isShowColHeading() + " " + back.getColText(1) + " " + back.getHeaderHeight());
        book = new JBook();
        book.setShowGridLines(false);
        book.setShowRowHeading(false);
        book.setShowColHeading(false);
        book.setAllowAutoFill(false);
        book.setAllowFillRange(false);
        for (short type : new short[] {eFileFormulaOne7, eFileExcel97}) {
            back = new JBook();
            back.readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams());
            java.awt.Rectangle[] box = new java.awt.Rectangle[1];
            java.awt.image.BufferedImage img = JBookPaintTest.paint(back, new int[][] {{3, 1, 3, 1}}, box);
            java.awt.Rectangle b4 = box[0];
            // B4 starts a column and three rows from the view's corner, and no line crosses the cells left of and above it
            int cell = img.getRGB(b4.width / 2, b4.y + b4.height / 2), lines = 0;
            for (int x = 0; x < 3 * b4.width; x++)
                lines += img.getRGB(x, b4.y + b4.height / 2) != cell ? 1 : 0;
            for (int y = 0; y < 3 * b4.height; y++)
                lines += img.getRGB(b4.x + b4.width / 2, y) != cell ? 1 : 0;
            assertEquals(type + " B4 " + b4, "true true 0", (b4.x <= b4.width) + " " + (b4.y <= 3 * b4.height) + " " + lines);
            if (type == eFileFormulaOne7)
                assertEquals("false false true", back.isAllowAutoFill() + " " + back.isAllowFillRange() + " " + back.isAllowEditHeaders());
        }
    }

    /**
     * A text as long as a cell takes, with a char past Latin-1, spans records and reads back whole in each type;
     * so does the same text in A2 with a bold run set in the cell editor, and its run.
     */
    @Test
    public void longText() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 32767) {
            text.append(text.length() % 7 == 3 ? '\u20ac' : (char) ('a' + text.length() % 26));
        }
        JBook book = new JBook();
        book.setText(0, 0, text.toString());
        book.setText(1, 0, text.toString());
        javax.swing.JFrame frame = JBookMouseTest.shown(book);
        JBookMouseTest.onEdt(() -> {
            book.setActiveCell(1, 0);
            book.startEdit(false, true, false);
            book.setTextSelection(1, 2);
            com.f1j.spreadsheet.Controller controller = ((com.f1j.spreadsheet.BookModelImpl) book.getBookModelImpl()).getController();
            com.calnodor.util.Format bold = controller.getEditFormat();
            bold.setFontBold(true);
            controller.setEditFormat(bold);
            book.endEdit();
            frame.dispose();
        });
        for (short type : new short[] {eFileFormulaOne7, eFileFormulaOne6, eFileExcel97, eFileExcel97And5}) {
            JBook back = new JBook();
            back.readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams());
            back.setActiveCell(1, 0);
            assertEquals(text + "\n" + text + " [0, 1, 2] true", back.getText(0, 0) + "\n" + back.getText(1, 0) + " "
                    + java.util.Arrays.toString(back.getTextFormatPositions()) + " " + back.getTextFormats()[1].isFontBold());
        }
        // the shared-text record (252) holds both texts, the rich one too: after its counts, the length and option byte
        String file = new String(book.writeToBlob(new WriteParams(eFileExcel97)), "ISO-8859-1");
        assertTrue(java.util.regex.Pattern.compile("\u00fc\0..\2\0\0\0\2\0\0\0\u00ff\u007f\1", java.util.regex.Pattern.DOTALL).matcher(file).find());
    }

    /** Text files hold the active sheet; the formatted types its shown text, the others its entries. */
    static void assertText(short type, String text, String charset, short readType) throws Exception {
        byte[] file = makeBook().writeToBlob(new WriteParams(type));
        assertEquals(text, new String(file, charset));
        JBook book = new JBook();
        assertEquals(readType, book.readFromBlob(file, new ReadParams()).getFileType());
        assertEquals(1.5, book.getNumber(0, 0), 0);
        assertEquals("hello", book.getText(0, 1));
        assertEquals(2.25, book.getNumber(1, 0), 0);
        book.recalc();
        assertEquals(3.75, book.getNumber(2, 0), 0);
    }

    @Test
    public void tabbedText() throws Exception {
        assertText(eFileTabbedText, "1.5\thello\t\n2.25\t\t\n=SUM(A1:A2)\t\t\n\t\t\n\t\t\n", "ISO-8859-1", eFileTabbedText);
        // a formula over a sheet the text does not hold reads back as its text
        JBook book = new JBook();
        book.readFromBlob("1\t=Second!A1\n".getBytes("ISO-8859-1"), new ReadParams());
        assertEquals("=Second!A1", book.getText(0, 1));
    }

    @Test
    public void tabbedTextValuesOnly() throws Exception {
        assertText(eFileTabbedTextValuesOnly, "1.50\thello\t\n2.25\t\t\n3.75\t\t\n\t\t\n\t\t\n", "ISO-8859-1", eFileTabbedText);
    }

    @Test
    public void unicodeText() throws Exception {
        assertText(eFileUnicodeText, "\ufeff1.5\thello\t\n2.25\t\t\n=SUM(A1:A2)\t\t\n\t\t\n\t\t\n", "UTF-16LE", eFileUnicodeText);
    }

    @Test
    public void unicodeTextValuesOnly() throws Exception {
        assertText(eFileUnicodeTextValuesOnly, "\ufeff1.50\thello\t\n2.25\t\t\n3.75\t\t\n\t\t\n\t\t\n", "UTF-16LE", eFileUnicodeText);
    }

    /** A range of cells over sheets, as tabbed text. */
    @Test
    public void rangeAsTabbedText() throws Exception {
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        makeBook().write(file, 0, 0, 1, 1, 0, 1, eFileTabbedTextValuesOnly);
        assertEquals("1.50\thello\n2.25\t\n7\n14\n", file.toString("ISO-8859-1"));
    }

    /**
     * A book written with a password to open opens only with that password; any other gives error 64.
     * The read results report that password and its encryption. Its password to save reads back as
     * the file's write reservation, passed by that password alone, and is gone once the book is
     * written without one. RC4 (Excel 97) in each type; the weak encryption in Excel 97 and the
     * native type (over Excel 97+5 it reads as over Excel 97).
     */
    @Test
    public void passwordToOpen() throws Exception {
        for (short encryption : new short[] {eEncryptionWeak, eEncryptionExcel97}) {
            for (short type : new short[] {eFileExcel97, eFileExcel97And5, eFileFormulaOne7}) {
                if (encryption == eEncryptionWeak && type == eFileExcel97And5)
                    continue;
                byte[] file = makeBook().writeToBlob(new WriteParams(type).setOpenPassword("secret").setSavePassword("keep").setEncryption(encryption));
                assertFalse(new String(file, "ISO-8859-1").contains("Second"));
                for (ReadParams wrong : new ReadParams[] {new ReadParams("wrong"), new ReadParams()})
                    try {
                        new JBook().readFromBlob(file, wrong);
                        fail("read");
                    } catch (F1Exception e) {
                        assertEquals(64, e.getError());
                    }
                JBook book = new JBook();
                ReadResults results = book.readFromBlob(file, new ReadParams("secret"));
                assertSameBook(book, true);
                assertEquals("secret", results.getOpenPassword());
                assertEquals(encryption, results.getEncryption());
                assertTrue(results.isSavePasswordProtected());
                assertEquals(System.getProperty("user.name"), results.getSavePasswordUser());
                assertTrue(results.testSavePassword("keep"));
                assertFalse(results.testSavePassword("wrong"));
                assertFalse(new JBook().readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams()).isSavePasswordProtected());
            }
        }
    }

    /** The compressed part of a file ends before the bytes asked for while other bytes follow it: the read gives what it holds. */
    @Test(timeout = 10000)
    public void compressedPartEndsBeforeTheRead() throws Exception {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(new byte[] {1, 2, 3});
        deflater.finish();
        byte[] file = new byte[64];
        deflater.deflate(file);
        com.f1j.io.InflaterStream input = new com.f1j.io.InflaterStream(new com.f1j.io.InputStreamAdapter(new java.io.ByteArrayInputStream(file)));
        assertEquals(3, input.read(new byte[8], 0, 8));
        assertEquals(-1, input.read());
    }

    /** Bytes that are no workbook give the code's F1Exception and leave the book as it was. */
    @Test
    public void notAWorkbook() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 5);
        try {
            book.readFromBlob(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 0x7f, (byte) 0x90});
            fail("read");
        } catch (F1Exception e) {
            assertEquals(12, e.getError());
        }
        assertEquals(5, book.getNumber(0, 0), 0);
        book.setNumber(0, 1, 6);
        assertEquals(6, book.getNumber(0, 1), 0);
    }
}
