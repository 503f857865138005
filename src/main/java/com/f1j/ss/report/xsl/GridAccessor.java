/*
 * Supplies the range writer with the string value at a column and row of a grid.
 */
package com.f1j.ss.report.xsl;

interface GridAccessor
{
    String valueAt(final int column, final int row);
}
