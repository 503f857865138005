/*
 * Reads values from the exporter's current gridValues array, row index first.
 */
package com.f1j.ss.report.xsl;

class GridLookup implements GridAccessor
{
    private final XslExporter owner;
    
    GridLookup(final XslExporter owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public String valueAt(final int column, final int row) {
        // Reads the field on each call, so it sees the grid that GroupStartWriter assigned; before
        // that the array is null.
        return this.owner.gridValues[row][column];
    }
}
