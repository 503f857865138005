package com.grid.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;

/** A formula with a syntax error is refused and leaves the cell as it was; a division by zero shows #DIV/0!. */
public class FormulaErrorTest extends BehindTrialCheck {
    @Test
    public void syntaxErrorRefusedAndDivisionByZeroShown() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 0, 7);
        for (String bad : new String[] { "SUM(1,", "1+*2", "NOSUCHFUNCTION(1)" }) {
            try {
                book.setFormula(0, 0, 0, bad);
                fail(bad + " was taken");
            } catch (F1Exception e) {
            }
        }
        assertEquals(7, book.getNumber(0, 0, 0), 0);
        book.setFormula(0, 1, 0, "A1/0");
        book.recalc();
        assertEquals("#DIV/0!", book.getFormattedText(0, 1, 0));
    }

    /** An Excel file's fixed-argument call of a function the table lacks is read as a call of #FUNC!, as a variable one is. */
    @Test
    public void aFileCallOfAnUnknownFunctionIsKeptAsACall() throws Exception {
        JBook book = new JBook();
        book.setFormula(0, 0, 0, "NA()");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        book.write(file, Constants.eFileExcel97);
        byte[] bytes = file.toByteArray();
        // NA() is written as a variable call (42 00 0A 00); Excel writes a fixed call (41, code 53) and a parenthesis
        for (int i = 0; i + 3 < bytes.length; i++)
            if (bytes[i] == 0x42 && bytes[i + 1] == 0 && bytes[i + 2] == 10 && bytes[i + 3] == 0) {
                bytes[i] = 0x41;
                bytes[i + 1] = 53;
                bytes[i + 3] = 0x15;
            }
        JBook read = new JBook();
        read.read(new ByteArrayInputStream(bytes));
        assertEquals("(#FUNC!())", read.getFormula(0, 0, 0));
    }
}
