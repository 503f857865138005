package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeIterator;
import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;

/**
 * Moves through rows of the data ranges given by setRanges, using the query metadata given by
 * setQuery.
 */
public interface CellAdapter extends DataRangeIterator {
    void reset();

    /**
     * columnSeparator is the text placed between column values.
     */
    void update(boolean calculateExpr, String columnSeparator);

    void advance() throws F1Exception;

    void setQuery(QueryMetaData queryMetaData);

    void rewind() throws F1Exception;

    void finish() throws F1Exception;

    void setRanges(DataRange[] dataRanges);

    void removeRanges(DataRange[] dataRanges) throws F1Exception;
}
