package com.grid.calc;

import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

/**
 * A reference to a sheet range of a book: the book (or add-in) it lives in and the first and last
 * sheet index; -1 for both when the sheets are gone.
 */
public class ExternalRef extends IndexObj {
    public ExternalBookRef bookRef;
    public short firstSheet;
    public short lastSheet;

    ExternalRef(ExternalBookRef bookRef, int firstSheet, int lastSheet) {
        this.bookRef = bookRef;
        this.firstSheet = (short) firstSheet;
        this.lastSheet = (short) lastSheet;
    }

    /** A used reference uses its book and sheets too: the sheet tables number them. */
    public void setNewIndexToUsed() {
        super.setNewIndexToUsed();
        bookRef.setNewIndexToUsed();
        // A gone reference has -1 for both sheets, so the loop is skipped; sheet indexes past the
        // book's sheet count are also skipped.
        for (int i = Math.max(firstSheet, 0); i <= lastSheet && i < bookRef.getSheetCount(); i++)
            bookRef.getSheetEntry(i).setNewIndexToUsed();
    }

    /**
     * This only tests equality: 0 for the same book object and sheet span, else 1; no order is
     * defined.
     */
    public int compare(Obj other) {
        ExternalRef that = (ExternalRef) other;
        return bookRef == that.bookRef && firstSheet == that.firstSheet && lastSheet == that.lastSheet ? 0 : 1;
    }
}
