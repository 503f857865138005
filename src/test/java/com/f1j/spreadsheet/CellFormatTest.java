package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;
import com.f1j.swing.ValidationFailedEvent;

/** Cell formats, conditional formats, validation and protection through a JBook. */
public class CellFormatTest extends BehindTrialCheck {
    final JBook book = new JBook();

    void setFormat(int row, int col, String valueFormat) throws F1Exception {
        CellFormat cf = book.getCellFormat(row, col, row, col);
        cf.setValueFormat(valueFormat);
        book.setCellFormat(cf, row, col, row, col);
    }

    @Test
    public void numberFormatIsShown() throws Exception {
        book.setNumber(0, 0, 1234.5678);
        setFormat(0, 0, "#,##0.00");
        assertEquals("1,234.57", book.getFormattedText(0, 0));
        setFormat(0, 0, "0%");
        assertEquals("123457%", book.getFormattedText(0, 0));
        setFormat(0, 0, "yyyy-mm-dd");
        assertEquals("1903-05-18", book.getFormattedText(0, 0));
    }

    /** A book for a language alone formats as that language; an unknown abbreviation gives the default locale. */
    @Test
    public void localeWithoutCountryIsUsed() throws Exception {
        JBook de = new JBook(null, new com.calnodor.util.Group(java.util.Locale.GERMAN, java.util.Locale.GERMAN));
        de.setNumber(0, 0, 1234.5);
        CellFormat cf = de.getCellFormat(0, 0, 0, 0);
        cf.setValueFormat("#,##0.00");
        de.setCellFormat(cf, 0, 0, 0, 0);
        assertEquals("1.234,50", de.getFormattedText(0, 0));
        assertEquals(com.calnodor.util.Locale.getJavaLocale(com.calnodor.util.Locale.getDefault()),
                com.calnodor.util.Locale.windowsAbbr2JavaLocale("XYZ"));
    }

    /** The accounting format's fill pushes the number to the right of the painted cell. */
    @Test(timeout = 60000)
    public void accountingNumberIsPaintedAtTheRight() throws Exception {
        book.setNumber(0, 1, 1);
        setFormat(0, 1, "_(\u20ac* #,##0.00_)");
        JFrame frame = new JFrame();
        Rectangle r = new Rectangle();
        BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(book);
            frame.setSize(400, 200);
            frame.setVisible(true);
        });
        Thread.sleep(1000);
        book.rangeToPixels(0, 1, 0, 1, r);
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Graphics g = img.getGraphics();
            g.setClip(0, 0, 400, 200);
            book.paint(g);
            frame.dispose();
        });
        int inkRight = 0;
        for (int x = r.x + 1; x < r.x + r.width - 1; x++)
            for (int y = r.y + 1; y < r.y + r.height - 1; y++)
                if ((img.getRGB(x, y) & 0xFF) < 100)
                    inkRight = x;
        assertTrue("1.00 ends at " + inkRight + " in " + r, r.x + r.width - inkRight < 15);
    }

    /** A format that does not parse is refused and lets go of the book's lock. */
    @Test
    public void refusedFormatLeavesTheBookFree() throws Exception {
        try {
            setFormat(0, 0, "0.0\"unterminated");
            fail("format taken");
        } catch (F1Exception e) {
            assertEquals(16, e.getError());
        }
        Thread other = new Thread(() -> {
            try {
                book.setNumber(0, 0, 5);
            } catch (F1Exception x) {
                throw new IllegalStateException(x);
            }
        });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertEquals(5, book.getNumber(0, 0), 0);
    }

    @Test
    public void formatSetOnEmptyRangeReadsBack() throws Exception {
        CellFormat cf = book.getCellFormat(1, 1, 2, 2);
        cf.setFontName("Serif");
        cf.setFontBold(true);
        cf.setTopBorder(CellFormat.eBorderThick);
        cf.setHorizontalAlignment((short) 2);
        book.setCellFormat(cf, 1, 1, 2, 2);
        CellFormat back = book.getCellFormat(1, 1, 2, 2);
        assertEquals("Serif", back.getFontName());
        assertTrue(back.isFontBold());
        assertEquals(CellFormat.eBorderThick, back.getTopBorder());
        assertEquals(2, back.getHorizontalAlignment());
        assertFalse(book.getCellFormat(3, 3, 3, 3).isFontBold());
        cf = book.getCellFormat(4, 1, 4, 1);
        cf.setDiagonalBorder(CellFormat.eBorderThin);
        cf.setDiagonalBorderColor(0xff0000);
        book.setCellFormat(cf, 4, 1, 4, 1);
        assertEquals(CellFormat.eBorderThin, book.getCellFormat(4, 1, 4, 1).getDiagonalBorder());
        assertEquals(0xff0000, book.getCellFormat(4, 1, 4, 1).getDiagonalBorderColor());
        for (short type : new short[] {Constants.eFileCurrentFormat, Constants.eFileExcel97}) {
            book.readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams());
            assertEquals(0xff0000, book.getCellFormat(4, 1, 4, 1).getDiagonalBorderColor());
        }
    }

    /** As the painter asks, under the book's lock (a recalc may be running). */
    boolean boldShown(SheetImpl sheet, int row) {
        sheet.book.getLock();
        try {
            return sheet.resolveFormat(sheet.getCell(row, 0), row, 0, sheet.getFormat(row, 0, 0)).fill.bold;
        } finally {
            sheet.book.releaseLock();
        }
    }

    @Test
    public void conditionalFormatAppliesWhereItsConditionHolds() throws Exception {
        SheetImpl sheet = (SheetImpl) book.getBook().getSheet(0);
        book.setNumber(0, 0, 5);
        book.setNumber(1, 0, 15);
        book.setSelection("A1:A2");
        ConditionalFormat rule = new ConditionalFormat(sheet);
        rule.setType(ConditionalFormat.eTypeCell);
        rule.setOperator(ConditionalFormat.eOperatorGreaterThan);
        rule.setFormula1("10", 0, 0);
        CellFormat cf = rule.getCellFormat();
        cf.setFontBold(true);
        rule.setCellFormat(cf);
        book.setConditionalFormats(new ConditionalFormat[] {rule});
        assertFalse(boldShown(sheet, 0));
        assertTrue(boldShown(sheet, 1));
        book.setNumber(0, 0, 50);
        assertTrue(boldShown(sheet, 0));
    }

    /** The rule, with the text "1 to 10", on rows row1 to row2 of column col. */
    void setRule(int row1, int col, int row2, String rule) throws F1Exception {
        CellFormat cf = book.getCellFormat(row1, col, row2, col);
        cf.setValidationRule(book.getBook(), rule, row1, col);
        cf.setValidationText("1 to 10");
        book.setCellFormat(cf, row1, col, row2, col);
    }

    @Test
    public void validationRefusesAnEntryOutsideItsRule() throws Exception {
        setRule(0, 0, 0, "AND(A1>=1,A1<=10)");
        final String[] message = new String[1];
        book.addValidationFailedListener(e -> {
            message[0] = e.getMessage();
            try {
                e.setAction(ValidationFailedEvent.eFail);
            } catch (F1Exception x) {
                throw new IllegalStateException(x);
            }
        });
        book.setEntry(0, 0, "7");
        try {
            book.setEntry(0, 0, "70");
            fail("70 accepted");
        } catch (F1Exception e) {
            assertEquals(42, e.getError());
        }
        assertEquals("1 to 10", message[0]);
        assertEquals("7", book.getEntry(0, 0));
    }

    /** A rule on H1:H3 and its text read back from native files, the rule at H2 as it holds there. */
    @Test
    public void validationRuleIsKeptInNativeFiles() throws Exception {
        setRule(0, 7, 2, "AND(H1>=1,H1<=10)");
        for (short type : new short[] {Constants.eFileFormulaOne6, Constants.eFileFormulaOne7}) {
            JBook back = new JBook();
            back.readFromBlob(book.writeToBlob(new WriteParams(type)), new ReadParams());
            CellFormat rule = back.getCellFormat(1, 7, 1, 7);
            assertEquals("AND(H2>=1,H2<=10)", rule.getValidationRule());
            assertEquals("1 to 10", rule.getValidationText());
        }
    }

    @Test
    public void lockedCellRefusesAnEditUnderProtection() throws Exception {
        CellFormat bold = book.getCellFormat(2, 0, 2, 0);
        bold.setFontBold(true);
        book.setCellFormat(bold, 2, 0, 2, 0);
        CellFormat cf = book.getCellFormat(1, 0, 1, 0);
        cf.setLocked(false);
        book.setCellFormat(cf, 1, 0, 1, 0);
        book.setEnableProtection(true);
        book.setActiveCell(0, 0);
        try {
            book.setEntry("x");
            fail("locked cell edited");
        } catch (F1Exception e) {
            assertEquals(35, e.getError());
        }
        book.setActiveCell(1, 0);
        book.setEntry("y");
        assertEquals("y", book.getEntry(1, 0));
    }

    /** Stacked text, as the alignment page sets it (orientation 92), is taken. */
    @Test
    public void stackedTextIsTaken() throws Exception {
        CellFormat cf = book.getCellFormat(0, 0, 0, 0);
        cf.setOrientation((short) 92);
        book.setCellFormat(cf, 0, 0, 0, 0);
        assertEquals(92, book.getCellFormat(0, 0, 0, 0).getOrientation());
    }

    /** Precision as displayed rounds a number shown as a fraction to that fraction. */
    @Test
    public void precisionAsDisplayedRoundsToTheFraction() throws Exception {
        book.setNumber(0, 0, 2.41);
        setFormat(0, 0, "# ?/?");
        book.setPrecisionAsDisplayed(true);
        assertEquals(2.4, book.getNumber(0, 0), 1e-12);
    }

    /** A fraction with a fixed denominator and no whole part keeps the whole number in its numerator. */
    @Test
    public void fixedDenominatorWithoutWholePart() throws Exception {
        book.setNumber(0, 0, 1.5);
        setFormat(0, 0, "?/8");
        assertEquals("12/8", book.getFormattedText(0, 0));
        book.setPrecisionAsDisplayed(true);
        assertEquals(1.5, book.getNumber(0, 0), 1e-12);
    }

    /** A row left empty between bold rows is not bold, so bold reads as mixed over the range, as the font dialog takes it. */
    @Test
    public void emptyRowBetweenBoldRowsMakesBoldMixed() throws Exception {
        for (int row : new int[] {0, 2}) {
            CellFormat cf = book.getCellFormat(row, 0, row, 2);
            cf.setFontBold(true);
            book.setCellFormat(cf, row, 0, row, 2);
        }
        assertTrue(book.getCellFormat(0, 0, 2, 2).isUndefined((short) 2));
    }
}
