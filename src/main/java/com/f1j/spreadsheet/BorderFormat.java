package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

import java.io.Serializable;

/**
 * Border style data; Serializable, so it can go through Java serialization.
 */
class BorderFormat extends Obj implements Serializable {
    /** The style of a side that has no border line. */
    static final short NONE = 0;
    CellState[] runs;
    CellState topBorder;
    CellState bottomBorder;
    short leftStyle;
    short rightStyle;
    short flags;
}
