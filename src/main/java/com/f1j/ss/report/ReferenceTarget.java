package com.f1j.ss.report;

import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.CellReference;
import com.calnodor.util.TextBuffer;

/**
 * A target given by a fixed reference text.
 */
public class ReferenceTarget implements ReportTarget, BoundName {
    protected CellReference reference;

    public ReferenceTarget(CellReference reference) {
        this.reference = reference;
    }

    public TextSerializable current() {
        return this;
    }

    public TextSerializable next() {
        // A fixed reference is a single target, so there is no next one.
        return null;
    }

    public void writeText(TextBuffer buffer) {
        buffer.appendString(reference.toString());
    }

    public String getName() {
        // The same text that writeText writes.
        return reference.toString();
    }

    public CellReference getReference() {
        return reference;
    }
}
