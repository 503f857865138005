package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBook;

/** The Designer's undo and redo commands take back and redo an entry, a paste, a format and a clear. */
public class DesignerUndoTest extends BehindTrialCheck {
    /**
     * Command ids as handleCommand takes them.
     */
    static final int UNDO = 309, REDO = 310, COPY = 312, PASTE = 313, CLEAR = 322, BOLD = 498;

    @Test(timeout = 60000)
    public void undoAndRedoEditsOfTheBook() throws Exception {
        BookInternalFrame frame = DesignerStartTest.startDesigner();
        Designer designer = frame.designer;
        JBook book = frame.getJBook();
        StringBuilder seen = new StringBuilder();
        Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                book.setSelection(0, 0, 0, 0);
                // The entry goes through the edit controller, as typing does, so it is recorded as
                // an undoable edit.
                frame.getController2().startEdit(false, false, false, 0, "5");
                frame.getController2().endEdit(true, false);
                // Undo empties A1 and redo brings the 5 back: "5" then "/5".
                seen.append(book.getText(0, 0)).append(undoRedo(designer, book, 0, 0));
                designer.handleCommand(COPY, 0, null);
                book.setSelection(2, 2, 2, 2);
                designer.handleCommand(PASTE, 0, null);
                // The pasted C3 is empty once undone and 5 once redone: " 5/5".
                seen.append(' ').append(book.getText(2, 2)).append(undoRedo(designer, book, 2, 2));
                designer.handleCommand(BOLD, 0, null);
                // Bold, then undone, then redone: "truefalsetrue".
                seen.append(' ').append(book.getCellFormat(2, 2, 2, 2).isFontBold());
                designer.handleCommand(UNDO, 0, null);
                seen.append(book.getCellFormat(2, 2, 2, 2).isFontBold());
                designer.handleCommand(REDO, 0, null);
                seen.append(book.getCellFormat(2, 2, 2, 2).isFontBold());
                designer.handleCommand(CLEAR, 0, null);
                // Cleared C3 shows "", undo restores 5, redo clears it again: " 5/".
                seen.append(' ').append(book.getText(2, 2)).append(undoRedo(designer, book, 2, 2));
            } catch (Exception e) {
                // Kept and thrown on the test thread, so the test fails with the exception itself.
                failed[0] = e;
            }
        });
        if (failed[0] != null)
            throw failed[0];
        assertEquals("5/5 5/5 truefalsetrue 5/", seen.toString());
    }

    /** Undoes and redoes the last edit, giving the cell's text after each as "undone/redone". */
    static String undoRedo(Designer designer, JBook book, int row, int col) throws Exception {
        designer.handleCommand(UNDO, 0, null);
        String undone = book.getText(row, col);
        designer.handleCommand(REDO, 0, null);
        return undone + "/" + book.getText(row, col);
    }
}
