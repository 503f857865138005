package com.f1j.ss.report;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;

import java.util.Vector;

/**
 * The virtual names of a report: references to report cells that follow those cells when the
 * report's rows and columns shift.
 */
public class ReportVirtualNameSource extends NameSource {

    private final ReportSheet owner;
    /**
     * One cursor per reference text, compared ignoring case; find and resolve keep it so.
     */
    private final Vector cursors = new Vector();

    public ReportVirtualNameSource(ReportSheet owner) {
        this.owner = owner;
    }

    /**
     * Package code reaches the owner through this; there is no instance getter.
     */
    static ReportSheet getReportSheet(ReportVirtualNameSource source) {
        return source.owner;
    }

    /** Two sources are equal when they belong to the same report. */
    public boolean equals(Obj other) {
        // Only the owning report counts, not the cursors held.
        return other instanceof ReportVirtualNameSource && ((ReportVirtualNameSource) other).owner == owner;
    }

    public TextSerializable resolve(int row, int col, NumberParser parser) {
        // The parser yields the reference; a cursor already held for the same text is used in
        // place of this one.
        ShiftableRangeCursor c = new ShiftableRangeCursor(this, parser);
        return resolve(c.getReference());
    }

    public TextSerializable resolve(int row, int col, TextSerializable text, NumberParser scratchparser) {
        return resolve(row, col, text);
    }

    public TextSerializable resolve(int row, int col, TextSerializable text) {
        return text == null ? null : resolve(text.getReference());
    }

    /** The cursor for the reference, made on first use. */
    public TextSerializable resolve(CellReference ref) {
        // Resolving the same reference twice gives the same cursor, so every name on a cell
        // follows it together.
        if (ref == null)
            return null;
        ShiftableRangeCursor c = find(ref);
        if (c == null) {
            c = new ShiftableRangeCursor(this, ref);
            cursors.addElement(c);
        }
        return c.current();
    }

    private ShiftableRangeCursor find(CellReference ref) {
        // "a1" and "A1" find the same cursor.
        String text = ref.toString();
        for (int i = 0; i < cursors.size(); i++) {
            ShiftableRangeCursor c = (ShiftableRangeCursor) cursors.elementAt(i);
            if (c.getReference().toString().equalsIgnoreCase(text))
                return c;
        }
        return null;
    }

    public void removeReference(CellReference ref) {
        if (ref != null) {
            ShiftableRangeCursor c = find(ref);
            if (c != null)
                cursors.removeElement(c);
        }
    }

    /**
     * Shifts the references in the moved area to where it went and drops those in a removed
     * area; true when any reference changed.
     */
    public boolean update(CellRange from, CellRange to, int flags) {
        boolean changed = false;
        // Walks backwards so that removing entry i does not skip the one after it.
        for (int i = cursors.size() - 1; i >= 0; i--) {
            ShiftableRangeCursor c = (ShiftableRangeCursor) cursors.elementAt(i);
            if (c.shiftRange(from, to, flags, from)) {
                changed = true;
                ShiftableRangeCursor r = ShiftableRangeCursor.getReplacement(c);
                // With no replacement the cursor's cells were removed, so it is dropped; otherwise
                // the replacement takes its slot.
                if (r == null)
                    cursors.removeElementAt(i);
                else
                    cursors.setElementAt(r, i);
            }
        }
        return changed;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        ReportVirtualNameSource other = (ReportVirtualNameSource) obj;
        // Cursors are rebuilt over this source rather than shared with the other; references equal
        // ignoring case merge into one.
        cursors.removeAllElements();
        for (int i = 0; i < other.cursors.size(); i++)
            resolve(((ShiftableRangeCursor) other.cursors.elementAt(i)).getReference());
    }
}
