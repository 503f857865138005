package com.f1j.spreadsheet;

import com.calnodor.util.NumberParser;

public class RefFlags {
    boolean range;
    boolean col2Relative;
    boolean row2Relative;
    boolean col1Relative;
    boolean row1Relative;

    public boolean isRow1Relative() {
        return row1Relative;
    }

    public boolean isCol1Relative() {
        return col1Relative;
    }

    public boolean isRow2Relative() {
        return row2Relative;
    }

    public boolean isCol2Relative() {
        return col2Relative;
    }

    public boolean isRange() {
        return range;
    }

    /**
     * Reads an A1 reference, or with allowRange a range, at the parser's position into target and
     * keeps which of its rows and columns are relative; false, position unchanged, when there is none.
     */
    public boolean parseRef(NumberParser parser, CellRange target, boolean allowRange) {
        CellRefParser ref = new CellRefParser();
        // On failure the range and relative flags keep their earlier values.
        if (!ref.parseInto(parser, target, allowRange)) {
            return false;
        }
        range = ref.parsed;
        // flags[0] is the first corner, flags[1] the second: 0 makes both row and column relative,
        // 3 the row alone, 2 the column alone, any other value neither.
        row1Relative = ref.flags[0] == 0 || ref.flags[0] == 3;
        col1Relative = ref.flags[0] == 0 || ref.flags[0] == 2;
        row2Relative = ref.flags[1] == 0 || ref.flags[1] == 3;
        col2Relative = ref.flags[1] == 0 || ref.flags[1] == 2;
        return true;
    }
}
