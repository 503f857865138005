package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.calnodor.util.F1Exception;

import java.util.Enumeration;

/**
 * The ranges of a sheet, as report ranges are made in it.
 */
public interface ReportRangeCollection {
    /**
     * Gives a plain DataRange; a caller that needs a report range checks its type, as
     * ReportRangeLoader does.
     */
    DataRange createRange(String name, int row, int col, boolean allowOverlap) throws F1Exception;

    /** The sheet's ranges, data and report ranges alike. */
    Enumeration elements();
}
