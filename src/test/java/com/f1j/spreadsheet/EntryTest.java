package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
