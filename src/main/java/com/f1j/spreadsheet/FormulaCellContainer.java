package com.f1j.spreadsheet;

/** A formula cell seen at another position, as a fixup reports cells of a moved area. */
public abstract class FormulaCellContainer implements FormulaContainer, RangeBase {

    /**
     * The position where the cell is seen, which can differ from where it is stored.
     */
    public abstract int getRow();

    public abstract int getCol();
}
