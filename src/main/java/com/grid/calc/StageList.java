package com.grid.calc;

import com.calnodor.util.Obj;

/**
 * A list of formula cells to calculate in one recalculation stage, threaded through the cells'
 * next and prev links. The three lists of RecalcBook differ only in the stage they mark.
 */
abstract class StageList extends Obj {
    FormulaCell head;
    FormulaCell tail;

    abstract void append(FormulaCell cell);

    abstract void remove(FormulaCell cell);

    abstract void insertBefore(FormulaCell cell, FormulaCell newCell);
}
