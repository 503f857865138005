/*
 * Callback interface with three kinds of target: a DataRange, a CellRange and a SheetImpl. Each
 * kind has a boolean test method and an apply method. invalidateRegion takes four ints, and every
 * method may throw F1Exception.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.calnodor.util.F1Exception;

public interface RangeVisitor
{
    public abstract boolean testDataRange(DataRange dataRange)
        throws F1Exception;

    public abstract void applyDataRange(DataRange dataRange)
        throws F1Exception;

    public abstract boolean testSheetRange(CellRange range)
        throws F1Exception;

    public abstract void applySheetRange(CellRange range)
        throws F1Exception;

    public abstract boolean testSheetEvent(SheetImpl sheet)
        throws F1Exception;

    public abstract void applySheetEvent(SheetImpl sheet)
        throws F1Exception;

    public abstract void invalidateRegion(int i, int j, int k, int l)
        throws F1Exception;
}
