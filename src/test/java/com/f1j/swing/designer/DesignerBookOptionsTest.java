package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;

/**
 * What the Go To dialog (329) and the calculation options (398) do to the frame's book on OK, driven
 * as their applyValues drive it (their controls come from resources blank in this build).
 */
public class DesignerBookOptionsTest extends BehindTrialCheck {
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, keeping its failure in seen[4]; queued work runs between steps. */
    static void step(Object[] seen, Step step) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                seen[4] = e;
            }
        });
    }

    @Test(timeout = 60000)
    public void goToSelectsAndManualCalculationWaitsForRecalc() throws Exception {
        final JBook book = DesignerStartTest.startDesigner().getJBook();
        final Object[] seen = new Object[5];
        step(seen, () -> {
            RangeRef range = book.formulaToRangeRefLocal("C5:D7");            // Go To "C5:D7"
            book.setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
            book.showActiveCell();
            seen[0] = book.getSelection();
            seen[1] = book.getActiveRow() + "," + book.getActiveCol();
            book.setNumber(0, 0, 2);
            book.setFormula(0, 1, "A1*10");
        });
        step(seen, () -> {
            book.setAutoRecalc(false);                                        // manual calculation
            book.setNumber(0, 0, 3);
        });
        Thread.sleep(500);                                                    // time for a recalc that must not come
        step(seen, () -> {
            seen[2] = book.getNumber(0, 1);
            book.recalc();
            seen[3] = book.getNumber(0, 1);
        });
        assertEquals(null, seen[4]);
        assertEquals("C5:D7", seen[0]);
        assertEquals("4,2", seen[1]);
        assertEquals(20.0, seen[2]);
        assertEquals(30.0, seen[3]);
    }
}
