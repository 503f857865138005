package com.f1j.spreadsheet;

import com.f1j.data.DataRangeImpl$5;
import com.calnodor.util.F1Exception;

/**
 * Each test method decides whether its matching apply method runs for that range or event.
 */
public interface RangeVisitor
{
    public abstract boolean testDataRange(DataRangeImpl$5 datarangeimpl_5)
        throws F1Exception;

    public abstract void applyDataRange(DataRangeImpl$5 datarangeimpl_5)
        throws F1Exception;

    public abstract boolean testSheetRange(SheetImpl$2 sheetimpl_2)
        throws F1Exception;

    public abstract void applySheetRange(SheetImpl$2 sheetimpl_2)
        throws F1Exception;

    public abstract boolean testSheetEvent(SheetImpl$1 sheetimpl_1)
        throws F1Exception;

    public abstract void applySheetEvent(SheetImpl$1 sheetimpl_1)
        throws F1Exception;

    /**
     * The four ints give the bounds of the region to invalidate.
     */
    public abstract void invalidateRegion(int i, int j, int k, int l)
        throws F1Exception;
}
