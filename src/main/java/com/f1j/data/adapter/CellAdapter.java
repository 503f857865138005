/*
 * Extends DataRangeIterator with setRanges, which gives the implementation an array of DataRange
 * objects.
 */
package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeIterator;
import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;

public interface CellAdapter extends DataRangeIterator {
    void setRanges(DataRange[] ranges);
}
