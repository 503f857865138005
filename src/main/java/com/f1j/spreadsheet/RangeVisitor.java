package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.calnodor.util.F1Exception;

/**
 * Each test method decides whether its matching apply method runs for that range or event.
 */
public interface RangeVisitor
{
    public abstract boolean testDataRange(DataRange datarangeimpl_5)
        throws F1Exception;

    public abstract void applyDataRange(DataRange datarangeimpl_5)
        throws F1Exception;

    public abstract boolean testSheetRange(CellRange sheetimpl_2)
        throws F1Exception;

    public abstract void applySheetRange(CellRange sheetimpl_2)
        throws F1Exception;

    public abstract boolean testSheetEvent(SheetImpl sheetimpl_1)
        throws F1Exception;

    public abstract void applySheetEvent(SheetImpl sheetimpl_1)
        throws F1Exception;

    /**
     * The four ints give the bounds of the region to invalidate.
     */
    public abstract void invalidateRegion(int i, int j, int k, int l)
        throws F1Exception;
}
