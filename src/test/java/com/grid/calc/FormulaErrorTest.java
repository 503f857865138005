package com.grid.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** A formula with a syntax error is refused and leaves the cell as it was; a division by zero shows #DIV/0!. */
public class FormulaErrorTest extends BehindTrialCheck {
    @Test
    public void syntaxErrorRefusedAndDivisionByZeroShown() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 0, 7);
        // Each refused formula must throw F1Exception; the AssertionError from fail is not caught
        // here.
        for (String bad : new String[] { "SUM(1,", "1+*2", "NOSUCHFUNCTION(1)" }) {
            try {
                book.setFormula(0, 0, 0, bad);
                fail(bad + " was taken");
            } catch (F1Exception e) {
            }
        }
        // A1 still holds 7 after all three refusals.
        assertEquals(7, book.getNumber(0, 0, 0), 0);
        book.setFormula(0, 1, 0, "A1/0");
        // Recalculated before the division result is read as text.
        book.recalc();
        assertEquals("#DIV/0!", book.getFormattedText(0, 1, 0));
    }
}
