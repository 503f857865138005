package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * A book's table of cell formats (extended formats), by index: formats[0..size). The first 21
 * are the built-in ones, 15 being the default cell format. Equal formats are shared (intern).
 * Before a save the table is renumbered: every used format gets its new index.
 */
public class CellFormatArray extends Obj {
    /** The default cell format's index. */
    static final int DEFAULT_INDEX = 15;

    public CellFormat2[] formats = new CellFormat2[32];
    int size;

    public int getSize() {
        return size;
    }

    public CellFormat2 get(int index) {
        return getFormat(index);
    }

    public CellFormat2 getFormat(int index) {
        // Any index outside 0 to size - 1, negative ones included, gives null rather than
        // throwing.
        return index >= 0 && index < size ? formats[index] : null;
    }

    /** The format at index, or the default format when there is none there. */
    public CellFormat2 getFormatSafe(int index) {
        CellFormat2 format = getFormat(index);
        return format != null ? format : getDefaultFormat();
    }

    public CellFormat2 getDefaultFormat() {
        CellFormat2 format = getFormat(DEFAULT_INDEX);
        // Entry 0 stands in when the table is shorter than 16 or entry 15 is empty; null when both
        // are missing.
        return format != null ? format : getFormat(0);
    }

    public void setFormat(int index, CellFormat2 format) {
        // Writing past the end grows the table, and any gap before index is left as null entries.
        growSize(index + 1);
        formats[index] = format;
    }

    /** Makes the table at least count long, the new entries empty. */
    public void growSize(int count) {
        if (count > formats.length) {
            // The array at least doubles, so repeated appends cost linear time overall. Only the
            // first size entries are copied.
            CellFormat2[] larger = new CellFormat2[Math.max(count, formats.length * 2)];
            System.arraycopy(formats, 0, larger, 0, size);
            formats = larger;
        }
        if (count > size) {
            size = count;
        }
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            formats[i] = null;
        }
        size = 0;
    }

    /** The index of a format equal to format, or -1. */
    public int find(CellFormat2 format) {
        for (int i = 0; i < size; i++) {
            // Identity comes first, so the very object is found even when an equal one sits
            // earlier in the table.
            if (formats[i] == format) {
                return i;
            }
        }
        for (int i = 0; i < size; i++) {
            // Then by value; compare returning 0 means the two are equal.
            if (formats[i] != null && formats[i].compare(format, null) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The table's format equal to format, added when there is none. */
    public CellFormat2 intern(CellFormat2 format) {
        int index = find(format);
        if (index >= 0) {
            return formats[index];
        }
        // A new format is stored as it is, at the end, not as a copy.
        setFormat(size, format);
        return format;
    }

    public CellFormat2 getFormat(CellFormat2 format) {
        return intern(format);
    }

    /** The format of this table that stands for source's format in the target table. */
    public CellFormat2 mapEntry(CellFormatArray target, CellFormat2 format, CopyContext context) throws F1Exception {
        // No format, or a copy within the same table, maps to itself.
        if (format == null || target == this) {
            return format;
        }
        // Clones in the copy context, then interns the clone, so equal formats from the source
        // share one entry in the target.
        return target.intern((CellFormat2) format.clone(context));
    }

    /** The format of this table that stands for source's format. */
    public CellFormat2 mapFrom(CellFormatArray source, CellFormat2 format, CopyContext context) throws F1Exception {
        return source.mapEntry(this, format, context);
    }

    public boolean isWithin(int count) {
        return size <= count;
    }

    /** Drops every format past the first count. */
    public void retainFirst(int count) {
        for (int i = count; i < size; i++) {
            formats[i] = null;
        }
        if (size > count) {
            size = count;
        }
    }

    /** Drops the formats from index first on that nothing uses. */
    public void removeUnusedFrom(int first) {
        int to = first;
        // Compacts in place and keeps the order. Entries before first stay whatever their marks.
        // The used marks must be set since the last markAllUnused.
        for (int i = first; i < size; i++) {
            if (formats[i] != null && formats[i].isNewIndexUsed()) {
                formats[to++] = formats[i];
            }
        }
        // Nulls the tail that the compaction leaves behind.
        retainFirst(to);
    }

    /**
     * Starts a usage pass: every mark is cleared, so only formats marked used afterwards get a
     * number in renumberAll.
     */
    public void markAllUnused() {
        for (int i = 0; i < size; i++) {
            if (formats[i] != null) {
                formats[i].setNewIndexToUnused();
            }
        }
    }

    /** Gives each used format its index for writing: the built-in ones keep theirs. */
    public void renumberAll() {
        int next = 0;
        for (int i = 0; i < size; i++) {
            // Entries 0 to 20 get a number even when unmarked. Null and unused entries take none,
            // so later indexes close up. With 0 to 20 present, 21 used, 22 unused and 23 used, 23
            // is numbered 22.
            if (formats[i] != null && (i < 21 || formats[i].isNewIndexUsed())) {
                formats[i].setNewIndex(next++);
            }
        }
    }

    /** Marks every format used, so a following renumbering keeps all. */
    public void finishAll() {
        for (int i = 0; i < size; i++) {
            if (formats[i] != null) {
                formats[i].setNewIndexToUsed();
            }
        }
    }

    /** Drops the empty entries at the end. */
    public void flush() {
        while (size > 0 && formats[size - 1] == null) {
            size--;
        }
    }

    public void shrink() {
        flush();
        if (formats.length > size) {
            // The array is trimmed to size but never below one slot.
            CellFormat2[] smaller = new CellFormat2[Math.max(size, 1)];
            System.arraycopy(formats, 0, smaller, 0, size);
            formats = smaller;
        }
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CellFormatArray copy = new CellFormatArray();
        // The copy is sized first so its entries can be set directly. Null entries stay null; the
        // others are cloned with info.
        copy.growSize(size);
        for (int i = 0; i < size; i++) {
            copy.formats[i] = formats[i] == null ? null : (CellFormat2) formats[i].clone(info);
        }
        return copy;
    }
}
