package com.f1j.spreadsheet;

/**
 * Holds a formula that a fixup can replace: a cell, a defined name or an object's formula slot.
 * Its undo value is the formula itself.
 */
public interface FormulaContainer extends ChangeTarget {

    CachedRange getFormula();

    /** Puts formula in and returns the one held before. */
    CachedRange setFormula(CachedRange formula);

    /**
     * The undo value is the formula itself.
     */
    default Object getValue() {
        return getFormula();
    }

    /**
     * Hands back the old formula, so exchanging that value again restores the previous state.
     */
    default Object exchangeValue(Object value) {
        return setFormula((CachedRange) value);
    }
}
