package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;

class RowEndWriter extends FragmentWriterBase
{
    private final XslExporter owner;
    
    RowEndWriter(final XslExporter owner) {
        super(owner);
        this.owner = owner;
    }
    
    /**
     * Closes the innermost open element with this record's rows. The stack must not be empty.
     */
    public void write(final CellRecord cellRecord) {
        this.owner.popNode().appendChild(super.rowWriter.buildFragment(this.owner.document, cellRecord));
    }
}
