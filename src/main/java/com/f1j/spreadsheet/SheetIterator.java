/*
 * Extends CellIterator across the book's sheets from first to last. When the current sheet runs
 * out of cells, it moves on to the next sheet.
 */
package com.f1j.spreadsheet;

public class SheetIterator extends CellIterator
{

    public SheetIterator(BookImpl bookImpl)
    {
        book = bookImpl;
        first = 0;
        last = 32767;
    }

    public boolean start()
    {
        index = first - 1;
        return nextSheet();
    }

    public boolean nextSheet()
    {
        // Stops at the first null sheet slot, so sheets after it are not visited.
        while(++index <= last && index < book.sheets.length && (sheet = book.sheets[index]) != null)
            if(super.start())
                return true;

        return false;
    }

    public final boolean next()
    {
        do
        {
            // Past the block's limit, it tries the next row and then the next sheet.
            if(super.position >= super.limit)
                return nextRow() || nextSheet();
            super.cell = block.cells[++super.position];
        } while(super.cell == null);
        return true;
    }

    public BookImpl book;
    public int index;
    public int first;
    public int last;
}
