package com.f1j.data;

import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;

/**
 * Receives the data of a query, field by field and row by row, and passes it to data ranges.
 * A refresh calls, in order: setRanges, setMetaData, startRange, startMetaData, writeMetaData,
 * endMetaData, startData, then startRow/startCell/setCell/endCell/endRow for each row, endData,
 * endRange and clearRanges.
 */
public interface DataRangeIterator {
    /**
     * The ranges that every call up to clearRanges writes to.
     */
    void setRanges(DataRange[] ranges);

    void clearRanges();

    void prepareRanges(DataRange[] ranges) throws F1Exception;

    void setMetaData(QueryMetaData metaData);

    void startRange() throws F1Exception;

    void endRange() throws F1Exception;

    void startMetaData() throws F1Exception;

    void writeMetaData() throws F1Exception;

    void endMetaData() throws F1Exception;

    void startData() throws F1Exception;

    void endData() throws F1Exception;

    /**
     * Each row is startRow, then startCell, setCell and endCell for each value, then endRow.
     */
    void startRow() throws F1Exception;

    void endRow() throws F1Exception;

    void startCell() throws F1Exception;

    void endCell() throws F1Exception;

    void setCell(String data) throws F1Exception;

    void setCell(double data) throws F1Exception;

    void setCell(boolean data) throws F1Exception;

    /**
     * Sends the data to a file instead of the ranges while exporting is on.
     */
    void setExportFile(boolean export, String fileName);
}
