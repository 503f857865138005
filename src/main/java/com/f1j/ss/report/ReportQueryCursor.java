/*
 * Enumerates a binding's field list; an element matches a key only when it is a ReportField whose
 * key matches.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.ArrayEnumerable;
import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.CellReference;
import com.calnodor.util.Obj;

class ReportQueryCursor extends ArrayEnumerable {

    private final QueryBinding owner;

    ReportQueryCursor(final QueryBinding owner) {
        super(owner.getFieldList());
        this.owner = owner;
    }

    protected boolean matches(final CellReference key, final TextSerializable elem) {
        return (elem instanceof QueryBinding.ReportField) && ((QueryBinding.ReportField) elem)
                .matchesKey(key);
    }

    /**
     * Cursors over the same binding compare as 0, and any others as 1.
     */
    @Override
    public int compare(final Obj other) {
        final ReportQueryCursor o = (ReportQueryCursor) other;
        return (owner == o.owner) ? 0 : 1;
    }

}
