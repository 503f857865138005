package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

    @Test
    public void validationRefusesAnEntryOutsideItsRule() throws Exception {
        CellFormat cf = book.getCellFormat(0, 0, 0, 0);
        cf.setValidationRule(book.getBook(), "AND(A1>=1,A1<=10)", 0, 0);
        cf.setValidationText("1 to 10");
        book.setCellFormat(cf, 0, 0, 0, 0);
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
}
