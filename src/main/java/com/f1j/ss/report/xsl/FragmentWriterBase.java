/*
 * Gives each exporter step its own RangeFragmentWriter, built over the exporter's report and
 * reading cell values from the exporter's grid through GridLookup.
 */
package com.f1j.ss.report.xsl;

abstract class FragmentWriterBase
{
    RangeFragmentWriter rowWriter;
    private final XslExporter owner;
    
    FragmentWriterBase(final XslExporter owner) {
        super();
        this.owner = owner;
        // The exporter's report must be set before a step is created.
        this.rowWriter = new RangeFragmentWriter(owner.report, new GridLookup(owner));
    }
}
