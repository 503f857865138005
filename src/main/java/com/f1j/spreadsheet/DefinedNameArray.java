package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

/**
 * A book's defined names, by index: names[0..size). Holds at most limit names. Before a save,
 * unused names are dropped and the rest renumbered.
 */
public class DefinedNameArray {
    final int limit;
    DefinedName[] names = new DefinedName[16];
    int size;

    public DefinedNameArray(int limit) {
        this.limit = limit;
    }

    public int getSize() {
        return size;
    }

    public DefinedName getObject(int index) {
        return index >= 0 && index < size ? names[index] : null;
    }

    public void setObject(int index, DefinedName name) {
        growSize(index + 1);
        names[index] = name;
    }

    /** Makes the array at least count long; no more than the limit. */
    public void growSize(int count) {
        if (count > limit) {
            throw new IllegalArgumentException("too many names");
        }
        if (count > names.length) {
            DefinedName[] larger = new DefinedName[Math.max(count, names.length * 2)];
            System.arraycopy(names, 0, larger, 0, size);
            names = larger;
        }
        if (count > size) {
            size = count;
        }
    }

    public void add(DefinedName name) {
        setObject(size, name);
    }

    /** Removes count names from index on. */
    public void delete(int index, int count) {
        System.arraycopy(names, index + count, names, index, size - index - count);
        for (int i = size - count; i < size; i++) {
            names[i] = null;
        }
        size -= count;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            names[i] = null;
        }
        size = 0;
    }

    public void markAllUnused() {
        for (int i = 0; i < size; i++) {
            if (names[i] != null) {
                names[i].setNewIndexToUnused();
            }
        }
    }

    /** Drops the names from first on that nothing uses and that are not report names. */
    public void removeUnusedFrom(int first) {
        int to = first;
        for (int i = first; i < size; i++) {
            DefinedName name = names[i];
            if (name != null && (name.isNewIndexUsed() || name.isReport() || name.getFormula() != null)) {
                names[to++] = name;
            }
        }
        for (int i = to; i < size; i++) {
            names[i] = null;
        }
        size = to;
    }

    /** Gives each name its index as its new index. */
    public void renumberAll() {
        for (int i = 0; i < size; i++) {
            if (names[i] != null) {
                names[i].setNewIndex(i);
            }
        }
    }

    /** Takes copies of source's names, made for this book through context. */
    public void copy(DefinedNameArray source, CopyContext context) throws F1Exception {
        clear();
        for (int i = 0; i < source.size; i++) {
            DefinedName from = source.names[i];
            if (from == null) {
                setObject(i, null);
                continue;
            }
            DefinedName name = new DefinedName(context.targetBook != null ? context.targetBook : from.book);
            name.copy(from, context);
            name.setName(from.getName());
            name.sheet = from.sheet == null || context.targetBook == null ? from.sheet
                    : context.targetBook.sheets[from.sheet.getSheetNumber()];
            name.hidden = from.hidden;
            name.builtIn = from.builtIn;
            name.isParameter = from.isParameter;
            setObject(i, name);
        }
    }

    public void shrink() {
        if (names.length > size) {
            DefinedName[] smaller = new DefinedName[Math.max(size, 1)];
            System.arraycopy(names, 0, smaller, 0, size);
            names = smaller;
        }
    }
}
