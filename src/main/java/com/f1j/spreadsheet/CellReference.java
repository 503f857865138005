package com.f1j.spreadsheet;

import com.calnodor.util.NumberParser;

/**
 * One cell reference ("B7", "$B$7") read from a parser, as the report writers use it.
 */
public class CellReference extends CellRefParser {
    public boolean parse(NumberParser parser, boolean allowRange) {
        return parseRange(parser, allowRange);
    }

    /**
     * The first part as read; a range's second corner is not considered.
     */
    public int getRow() {
        return rows[0];
    }

    public int getColumn() {
        return cols[0];
    }
}
