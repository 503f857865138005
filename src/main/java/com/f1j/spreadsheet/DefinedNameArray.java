package com.f1j.spreadsheet;

import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

/**
 * A book's defined names, by index (an Array of DefinedName), holding at most limit names.
 * Before a save, unused names are dropped and the rest renumbered.
 */
public class DefinedNameArray extends Array {
    /**
     * The most names growSize allows; fixed at construction.
     */
    final int limit;

    public DefinedNameArray(int limit) {
        this.limit = limit;
    }

    public void growSize(int count) {
        // copy grows through here too, so a source holding more names than limit throws part-way
        // through copy.
        if (count > limit) {
            throw new IllegalArgumentException("more than " + limit + " names");
        }
        super.growSize(count);
    }

    public void markAllUnused() {
        for (int i = 0; i < size; i++) {
            if (items[i] != null) {
                ((DefinedName) items[i]).setNewIndexToUnused();
            }
        }
    }

    /** Drops the names from first on that nothing uses, keeping report names and defined ones. */
    public void removeUnusedFrom(int first) {
        // Walks from the top down, so deleting at i leaves the indexes below it, still to visit,
        // unchanged.
        for (int i = size; i-- > first;) {
            DefinedName name = (DefinedName) items[i];
            // Null slots go too. A name stays if it is marked used, is a report name, or has a
            // formula.
            if (name == null || !name.isNewIndexUsed() && !name.isReport() && name.getFormula() == null) {
                delete(i, 1);
            }
        }
    }

    /** Gives each name its index as its new index. */
    public void renumberAll() {
        for (int i = 0; i < size; i++) {
            if (items[i] != null) {
                ((DefinedName) items[i]).setNewIndex(i);
            }
        }
    }

    /** Takes copies of source's names, made for the context's target book. */
    public void copy(DefinedNameArray source, CopyContext context) throws F1Exception {
        // Clears first, so the copy replaces what this array held rather than merging with it.
        clear();
        for (int i = 0; i < source.size; i++) {
            DefinedName from = (DefinedName) source.items[i];
            if (from == null) {
                // A null slot still grows the array, so later names keep their indexes.
                growSize(i + 1);
                continue;
            }
            BookImpl book = context.targetBook != null ? context.targetBook : from.book;
            DefinedName name = new DefinedName(book);
            name.copy(from, context);
            // Set after copy, so these values win over anything copy set.
            name.setName(from.getName());
            // A local name maps to the sheet with the same number in the new book, which needs at
            // least that many sheets.
            name.sheet = from.sheet == null ? null : book.sheets[from.sheet.getSheetNumber()];
            name.hidden = from.hidden;
            name.builtIn = from.builtIn;
            name.isParameter = from.isParameter;
            growSize(i + 1);
            setObject(i, name);
        }
    }
}
