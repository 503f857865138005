package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** Dragging the fill handle of a JBook continues series, as the drag's release fills them. */
public class FillToolTest extends BehindTrialCheck {
    @Test
    public void fillContinuesNumbersDatesAndLists() throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, 1);
        book.setNumber(1, 0, 2);
        book.setEntry(0, 1, "1/30/2020");
        book.setEntry(1, 1, "1/31/2020");
        book.setText(0, 2, "Mar");
        book.setText(1, 2, "Apr");
        book.setAutoFillItems(book.getAutoFillItemsCount(), "Jan Feb Mar Apr");
        Controller controller = book.getSSController();
        FillTool tool = (FillTool) controller.fillMouser;
        tool.source.set(0, 0, 1, 2);
        tool.target.set(0, 0, 4, 2);
        tool.fill(controller);
        assertEquals("3 4 5", book.getText(2, 0) + " " + book.getText(3, 0) + " " + book.getText(4, 0));
        assertEquals("2/1/20", book.getText(2, 1));
        assertEquals("Jan Feb Mar", book.getText(2, 2) + " " + book.getText(3, 2) + " " + book.getText(4, 2));
    }
}
