package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

/**
 * An entry of a book's sheet index table: a hidden sheet that is not one of the book's tabs, such
 * as the sheet a report keeps its cells on during a refresh.
 */
public class IndexEntry extends IndexObj {
    SheetImpl sheet;

    public IndexEntry(SheetImpl sheet) {
        this.sheet = sheet;
    }

    public SheetImpl getSheet() {
        return sheet;
    }

    /** A copy on a new hidden sheet of the copy's target book, or of this entry's book. */
    public Obj clone(CopyInfo info) throws F1Exception {
        // A CopyContext with a target book puts the copy on a new sheet of that book; any other
        // CopyInfo, or no target, keeps it in this entry's book.
        BookImpl book = info instanceof CopyContext && ((CopyContext) info).targetBook != null
                ? ((CopyContext) info).targetBook : sheet.book;
        IndexEntry copy = SheetImpl.createIndexObj(book);
        copy.copy(this, info);
        return copy;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        // The sheet contents come after the base copy; obj must be an IndexEntry, or the cast
        // throws.
        sheet.copyFrom(((IndexEntry) obj).sheet);
    }
}
