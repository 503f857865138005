package com.f1j.spreadsheet;

/**
 * A parsed formula or reference as the calc engine caches it: the rectangle it covers (row1, col1
 * to row2, col2), walked area by area with first and next. Formulas are interned, so a duplicate
 * is the formula itself.
 */
public interface CachedRange {

    void setUsed();

    int getRow1();

    int getCol1();

    int getRow2();

    int getCol2();

    /** This range as the copy context maps it into the target book. */
    CachedRange resolve(CopyContext context);

    /**
     * The first and last aliases return the inclusive corners row1, col1, row2 and col2.
     */
    default int getFirstRow() {
        return getRow1();
    }

    default int getFirstCol() {
        return getCol1();
    }

    default int getLastRow() {
        return getRow2();
    }

    default int getLastCol() {
        return getCol2();
    }

    default CachedRange copy(CopyContext context) {
        // Unlike duplicate(context), this does not test the context for null.
        return resolve(context);
    }

    default CachedRange duplicate() {
        // Formulas are interned, so the duplicate is this same object.
        return this;
    }

    /** The copy the context calls for: this range in the target book. */
    default CachedRange duplicate(CopyContext context) {
        // A null context keeps this range as it is.
        return context == null ? this : resolve(context);
    }

    /** Starts at the first area; a plain range has one. */
    default boolean first() {
        // Together with next, this gives one pass: "for (first(); ...; next())" runs once for a
        // plain range.
        return true;
    }

    /** Moves to the next area; false when there is none. */
    default boolean next() {
        return false;
    }

    default boolean isArrayFormula() {
        return false;
    }

    default boolean isMerged() {
        return false;
    }
}
