package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

import java.io.Serializable;

/**
 * Border style data; Serializable, so it can go through Java serialization.
 */
class BorderFormat extends Obj implements Serializable {
    /** The style of a side that has no border line. */
    static final short NONE = 0;
    /** The style of a gridline: a thin line, stored negated in the border cache. */
    static final short GRIDLINE = 1;
    CellState[] runs;
    CellState topBorder;
    CellState bottomBorder;
    short leftStyle;
    short rightStyle;
    short flags;
}
