package com.f1j.spreadsheet;

/**
 * Walks the formula cells of every sheet of every book of a cache, row by row. After first() or
 * next() returns true, cell holds the formula cell found at row and col of sheet number sheet
 * (sheetCells) of book.
 */
public class FormulaCellIterator {
    public FormulaCell2 cell;
    public int row;
    public int col;
    public SheetImpl sheetCells;
    public BookImpl book;
    public int sheet;
    Cache cache;
    /**
     * The index of the next book to take from the cache.
     */
    int bookIndex;

    public FormulaCellIterator(Cache cache) {
        this.cache = cache;
    }

    public boolean first() {
        bookIndex = 0;
        book = null;
        // -1, so that next's ++sheet starts at sheet 0.
        sheet = -1;
        sheetCells = null;
        return next();
    }

    public boolean next() {
        for (;;) {
            if (sheetCells != null) {
                // row and col keep their values between calls, so next resumes just after the last
                // cell found. col goes back to -1 for each row, since the loop below increments
                // first.
                for (; row < sheetCells.rows.length; row++, col = -1) {
                    RowData data = sheetCells.rows[row];
                    if (data == null) {
                        continue;
                    }
                    while (++col < data.getSize()) {
                        FormulaCell2 c = data.cells[col];
                        if (c != null && c.getFormula() != null) {
                            cell = c;
                            return true;
                        }
                    }
                }
                sheetCells = null;
            }
            // With book still null at the start, this is skipped and the first book is taken.
            if (book != null && ++sheet < book.getSheetCount()) {
                sheetCells = book.sheets[sheet];
                row = 0;
                col = -1;
                continue;
            }
            // Past the last book, cell and book are null, and every later call returns false as
            // well.
            if (bookIndex >= cache.getSize()) {
                book = null;
                cell = null;
                return false;
            }
            book = cache.getBook(bookIndex++);
            sheet = -1;
        }
    }
}
