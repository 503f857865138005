package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CellRange;
import com.calnodor.util.F1Exception;

/**
 * The data ranges of one sheet. Names are unique on the sheet, ignoring case, and ranges do not
 * overlap.
 */
public interface DataRangeCollection {
    /**
     * Creates a range anchored at one cell; the other form takes the whole block.
     */
    DataRange factory(String name, int row, int col) throws F1Exception;

    /**
     * Names are unique on the sheet ignoring case, and the block may not overlap another range.
     */
    DataRange factory(String name, int top, int left, int bottom, int right) throws F1Exception;

    /**
     * Creates a report range, type 1, rather than a data range.
     */
    DataRange createReportRange(String name, int top, int left, int bottom, int right) throws F1Exception;

    void delete(DataRange range) throws F1Exception;

    DataRange find(String name);

    /**
     * Finds the range by a cell rather than by name.
     */
    DataRange find(int row, int col);

    DataRange[] get();

    DataRange getDataRange(int index);

    String[] getNames();

    int getSize();

    /**
     * The index that getDataRange takes.
     */
    int indexOf(DataRange range);

    /**
     * Tells whether the cells overlap any range of this sheet.
     */
    boolean intersects(CellRange cells);

    void setDataQuery(DataRange range, DataQuery query) throws F1Exception;

    void setDataSource(DataRange range, Source source) throws F1Exception;

    /**
     * Reads one range record; subtype 5 is a report range.
     */
    DataRange read(BinaryReader reader, int subtype, int[] hiddenIndexes) throws Exception;
}
