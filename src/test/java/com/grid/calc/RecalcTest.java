package com.grid.calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/**
 * Formulas follow their precedents in dependency order, across sheets and through a defined
 * name: by themselves while auto recalc is on, on recalc() while it is off; a circular
 * reference iterates when iteration is on. An empty precedent reads as 0 or as empty text.
 */
public class RecalcTest extends BehindTrialCheck {
    @Test
    public void formulasFollowTheirPrecedents() throws Exception {
        JBook book = new JBook();
        book.setNumSheets(2);
        book.setFormula(1, 0, 0, "Sheet1!C1*10");
        book.setFormula(0, 0, 2, "B1+1");
        book.setFormula(0, 0, 1, "A1*2");
        book.setDefinedName("Rate", "Sheet1!$A$1");
        book.setFormula(0, 1, 0, "Rate*100");
        book.setNumber(0, 0, 0, 5);
        assertEquals(110, book.getNumber(1, 0, 0), 0);
        assertEquals(500, book.getNumber(0, 1, 0), 0);

        book.setAutoRecalc(false);
        book.setNumber(0, 0, 0, 1);
        Thread.sleep(300);
        assertEquals(110, book.getNumber(1, 0, 0), 0);
        book.recalc();
        assertEquals(30, book.getNumber(1, 0, 0), 0);
        assertEquals(100, book.getNumber(0, 1, 0), 0);

        book.setIterationEnabled(true);
        book.setIterationMax(100);
        book.setIterationMaxChange(0.0001);
        book.setFormula(0, 2, 0, "B3/2+1");
        book.setFormula(0, 2, 1, "A3");
        book.recalc();
        assertEquals(2, book.getNumber(0, 2, 0), 0.001);
    }

    @Test
    public void emptyCellsReadAsZeroOrEmptyText() throws Exception {
        JBook book = new JBook();
        book.setNumber(3, 0, 4);
        book.setFormula(0, 0, "A4+1");
        book.setFormula(1, 0, "E1+1");
        assertEquals(1, book.getType(1, 0));    // a number, read as the pending recalc gives it
        book.setFormula(2, 0, "SUM(Z1:Z99)*2");
        book.setFormula(4, 0, "IF(F1=0,\"zero\",\"no\")");
        book.setFormula(5, 0, "X1");
        book.recalc();
        assertEquals(5, book.getNumber(0, 0), 0);
        assertEquals(1, book.getNumber(1, 0), 0);
        assertEquals("0", book.getText(2, 0));
        assertEquals("zero", book.getText(4, 0));
        assertEquals("0", book.getText(5, 0));
    }

    /** A formula with a volatile function reports itself volatile; an array formula without one does not. */
    @Test
    public void volatileCellsAreThoseWithVolatileFunctions() throws Exception {
        JBook book = new JBook();
        book.setFormula(0, 0, "NOW()");
        com.f1j.spreadsheet.SheetImpl sheet = (com.f1j.spreadsheet.SheetImpl) book.getBook().getSheet(0);
        book.getLock();
        try {
            sheet.setArrayFormula(1, 0, 2, 0, "{1;2}*2");
        } finally {
            book.releaseLock();
        }
        assertEquals(true, ((FormulaCell) sheet.getCell(0, 0)).isVolatile());
        assertEquals(false, ((FormulaCell) sheet.getCell(1, 0)).isVolatile());
        assertEquals(true, ((FormulaCell) sheet.getCell(1, 0)).isArrayFormula());
    }
}
