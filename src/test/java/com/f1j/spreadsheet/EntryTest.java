package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** Values, text, typed entries and formulas put in cells of two sheets through a JBook come back as entered. */
public class EntryTest extends BehindTrialCheck {
    @Test
    public void entriesComeBack() throws Exception {
        JBook book = new JBook();
        book.setNumSheets(2);
        book.setNumber(0, 0, 0, 1.5);
        book.setText(1, 0, 0, "hello");
        book.setEntry(0, 1, 0, "42");
        book.setEntry(0, 1, 1, "abc");
        book.setEntry(0, 1, 2, "TRUE");
        book.setEntry(0, 1, 3, "1/15/2020");
        book.setEntry(0, 1, 4, "25%");
        book.setEntry(0, 1, 5, "=A2+1");
        book.setFormula(1, 1, 0, "sheet1!a1*2");

        assertEquals(1.5, book.getNumber(0, 0, 0), 0);
        assertEquals("hello", book.getText(1, 0, 0));
        assertEquals(42, book.getNumber(0, 1, 0), 0);
        assertEquals("abc", book.getText(0, 1, 1));
        assertEquals(1, book.getNumber(0, 1, 2), 0);
        assertEquals(43845, book.getNumber(0, 1, 3), 0);
        assertEquals("1/15/20", book.getFormattedText(0, 1, 3));
        assertEquals(0.25, book.getNumber(0, 1, 4), 0);
        assertEquals("25%", book.getFormattedText(0, 1, 4));
        assertEquals("A2+1", book.getFormula(0, 1, 5));
        assertEquals("Sheet1!A1*2", book.getFormula(1, 1, 0));
    }

    /** Relative whole rows sum, move with a copy one row down and read back sheet-qualified as typed. */
    @Test
    public void relativeWholeRowsComeBack() throws Exception {
        JBook book = new JBook();
        book.setNumber(1, 0, 1);
        book.setNumber(1, 1, 2);
        book.setNumber(2, 0, 10);
        book.setNumber(2, 1, 20);
        book.setNumber(3, 0, 100);
        book.setFormula(5, 3, "SUM(2:3)");
        book.copyRange(5, 3, 5, 3, book, 6, 3, 6, 3);
        book.setFormula(8, 3, "SUM(Sheet1!2:2)");
        assertEquals(33, book.getNumber(5, 3), 0);
        assertEquals("SUM(3:4)", book.getFormula(6, 3));
        assertEquals(130, book.getNumber(6, 3), 0);
        assertEquals("SUM(Sheet1!2:2)", book.getFormula(8, 3));
        assertEquals(3, book.getNumber(8, 3), 0);
    }

    /** INDIRECT turns its text into the cell or range it names, and follows a change of that cell. */
    @Test
    public void indirectReadsTheNamedCells() throws Exception {
        JBook book = new JBook();
        book.setNumber(2, 1, 42);
        book.setFormula(5, 0, "INDIRECT(\"B3\")");
        book.setFormula(6, 0, "SUM(INDIRECT(\"B3:D3\"))");
        book.setFormula(7, 0, "ROWS(INDIRECT(\"A1:A4\"))");
        assertEquals(42, book.getNumber(5, 0), 0);
        assertEquals(42, book.getNumber(6, 0), 0);
        assertEquals(4, book.getNumber(7, 0), 0);
        book.setNumber(2, 1, 50);
        assertEquals(50, book.getNumber(5, 0), 0);
    }

    /**
     * Letters past the last column (AVLH), a row past the last or a cell followed by '_' read as a name, not a cell;
     * with no such name the formula is refused. A cell such as AREA1 is no name.
     */
    @Test
    public void namePastLastColumnIsNoCell() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 1, 7);
        book.setDefinedName("Item1", "Sheet1!$B$1");
        book.setDefinedName("A1073741825", "Sheet1!$B$1");
        book.setDefinedName("Q1_2024", "Sheet1!$B$1");
        book.setEntry(2, 2, "=Item1*3+A1073741825+Q1_2024");
        assertEquals(35, book.getNumber(2, 2), 0);
        try {
            book.setDefinedName("Area1", "Sheet1!$B$1");
            fail("Area1");
        } catch (F1Exception e) {
        }
        try {
            book.setEntry(3, 2, "=ZZZZ1");
            fail(book.getFormula(3, 2));
        } catch (F1Exception e) {
        }
    }

    /** A report name defined as run time reads back as run time, and stays so when its value is redefined. */
    @Test
    public void runTimeReportNameStaysRunTime() throws Exception {
        JBook book = new JBook();
        book.setDefinedName("Region", "\"East\"", true, true, (short) 6);
        assertEquals(true, book.isVirtualDefinedName(1));
        book.setDefinedName("Region", "\"West\"");
        assertEquals(true, book.isVirtualDefinedName(1));
    }

    /** A shared name reference copied into a book of another calc engine is bound to that engine. */
    @Test
    public void sharedNameCopiedIntoAnotherEngineBelongsToIt() throws Exception {
        JBook src = new JBook();
        JBook dst = new JBook(null, new com.calnodor.util.Group(java.util.Locale.US, java.util.Locale.US));
        com.grid.calc.CalcEngine engine = (com.grid.calc.CalcEngine) ((BookImpl) src.getBook()).getCalcEngine();
        com.grid.calc.FormulaWriter writer = new com.grid.calc.FormulaWriter(engine);
        writer.begin(false);
        writer.writeSharedName(new com.grid.calc.SharedNameRef(null, new com.grid.calc.GroupingKey(
                new com.calnodor.util.CellReference((com.calnodor.util.WeightTable) null, "Field")), engine), (short) 2464, 0);
        src.setFormula(0, 0, "1+1");
        ((BookImpl) src.getBook()).sheets[0].getCell(0, 0).setFormula(writer.build());
        src.copyRange(0, 0, 0, 0, dst, 0, 0, 0, 0);
        com.grid.calc.Formula copy = (com.grid.calc.Formula) ((BookImpl) dst.getBook()).sheets[0].getCell(0, 0).getFormula();
        assertEquals(((BookImpl) dst.getBook()).getCalcEngine(), ((com.grid.calc.ExternalRefToken) copy.head).ref.engine);
    }
}
