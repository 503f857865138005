package com.grid.calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.swing.JBook;

/** Worksheet functions of each library the engine loads, and an array formula, over a small table. */
public class FunctionsTest extends BehindTrialCheck {
    static final String[][] CASES = {
        { "SUM(B2:B4)", "12" }, { "AVERAGE(B2:B4)", "4" }, { "IF(B2>3,\"big\",\"small\")", "small" },
        { "VLOOKUP(\"b\",A2:B4,2,FALSE)", "4" }, { "INDEX(B2:B4,MATCH(\"c\",A2:A4,0))", "5" },
        { "MATCH(20,{10,20,30},0)", "2" }, { "ROUND(2.567,2)", "2.57" },
        { "CONCATENATE(A2,\"-\",B2)", "a-3" }, { "YEAR(DATE(2020,1,15))", "2020" },
        { "TEXT(DATE(2020,1,15),\"yyyy-mm-dd\")", "2020-01-15" }, { "ROUND(PMT(0.01,12,1000),2)", "-88.85" },
        { "ROUND(NPV(0.1,100,200),2)", "256.2" }, { "STDEV(B2:B4)", "1" },
        { "ROUND(NORMDIST(1,0,1,TRUE),4)", "0.8413" }, { "DSUM(A1:B4,\"Qty\",D1:D2)", "8" },
        { "IF(AND(\"a\"=\"A\",\"a\"<\"B\"),COUNTIF(A2:A4,\"B\")+VLOOKUP(\"C\",A2:B4,2,FALSE),0)", "6" },
        { "SUM((B2:B3,B4))", "12" }, { "ROWS((A1:B1,A2:B4))", "4" }, { "COLUMNS((A2:A4,B2:B4))", "2" },
        { "DSUM(A1:B4,\"Qty\",F1:F2)+100", "109" },
        { "DCOUNTA(A1:B4,1,E1:E2)", "1" }, { "INDEX(B2:B4,5)", "#REF!" }, { "INDEX({1;2;3},5)", "#REF!" },
    };

    @Test
    public void functionsGiveRightValues() throws Exception {
        JBook book = new JBook();
        String[] table = { "Item", "Qty", "a", "3", "b", "4", "c", "5" };
        // Fills A1:B4 row by row: A1 Item, B1 Qty, then a/3, b/4 and c/5.
        for (int i = 0; i < table.length; i++)
            book.setEntry(0, i / 2, i % 2, table[i]);
        // Criteria ranges: D1:D2 keeps Item <> b (a and c, Qty 3+5 = 8); E1:E2 keeps Item like a*
        // (one row).
        book.setEntry(0, 0, 3, "Item");
        book.setEntry(0, 1, 3, "<>b");
        // F1:F2 is a computed criterion, B2>3 under a heading that is no field name, so DSUM sums
        // 4+5 = 9, plus 100 gives 109.
        book.setEntry(0, 0, 5, "Big");
        book.setFormula(0, 1, 5, "B2>3");
        book.setEntry(0, 0, 4, "Item");
        book.setEntry(0, 1, 4, "a*");
        for (int i = 0; i < CASES.length; i++)
            book.setFormula(0, 10 + i, 0, CASES[i][0]);
        SheetImpl sheet = (SheetImpl) book.getBook().getSheet(0);
        // The sheet is called directly rather than through JBook, so the lock is taken here and
        // released in finally even when a formula is refused.
        book.getLock();
        try {
            // B11:B13 take 6, 8 and 10, so B13 is 10; B14 sums the squares 9+16+25 = 50; B15 sums
            // only 4 and 5, giving 9.
            sheet.setArrayFormula(10, 1, 12, 1, "B2:B4*2");
            sheet.setArrayFormula(13, 1, 13, 1, "SUM(B2:B4*B2:B4)");
            sheet.setArrayFormula(14, 1, 14, 1, "SUM(IF(B2:B4>3,B2:B4))");
        } finally {
            book.releaseLock();
        }
        book.recalc();
        for (int i = 0; i < CASES.length; i++)
            assertEquals(CASES[i][0], CASES[i][1], book.getFormattedText(0, 10 + i, 0));
        assertEquals(10, book.getNumber(0, 12, 1), 0);
        assertEquals(50, book.getNumber(0, 13, 1), 0);
        assertEquals(9, book.getNumber(0, 14, 1), 0);
    }

    /** A star in a MATCH pattern may stand for no characters. */
    @Test
    public void matchStarMayStandForNothing() throws Exception {
        JBook book = new JBook();
        book.setEntry(0, 0, 0, "ac");
        book.setEntry(0, 1, 0, "abc");
        // "a*c" matches "ac" in A1, so the result is 1.
        book.setFormula(0, 2, 0, "MATCH(\"a*c\",A1:A2,0)");
        book.recalc();
        assertEquals("1", book.getFormattedText(0, 2, 0));
    }

    /** In a French book (secondary weights read backwards) text compares ignoring case too. */
    @Test
    public void textComparesIgnoringCaseInFrench() throws Exception {
        JBook book = new JBook(null, new com.calnodor.util.Group(java.util.Locale.FRANCE, java.util.Locale.FRANCE));
        book.setEntry(0, 0, 0, "abc");
        book.setEntry(0, 1, 0, "ABC");
        book.setFormula(0, 2, 0, "A1=A2");
        book.recalc();
        // A true comparison reads as 1.
        assertEquals(1, book.getNumber(0, 2, 0), 0);
    }
}
