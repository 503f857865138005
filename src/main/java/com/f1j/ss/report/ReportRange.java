package com.f1j.ss.report;

import com.f1j.data.DataLoader;
import com.f1j.data.DataRange;
import com.f1j.spreadsheet.CellRange;
import com.calnodor.util.F1Exception;

/**
 * A data range laid out as a report of bands.
 */
public interface ReportRange extends DataRange {
    /**
     * These listeners are ParameterListeners, apart from the ReportNodeListeners of the bands.
     */
    void addListener(ParameterListener listener);

    void removeListener(ParameterListener listener);

    ReportSheet getDefinition();

    ReportIterator getIterator();

    int getFieldCount();

    String[] getFieldNames();

    /** The band at the cell, or null. */
    CellView getSectionAt(int row, int col);

    String getSectionNameAt(int row, int col);

    boolean canChooseBands();

    boolean canEdit();

    boolean isEditable();

    /** Whether the range shows its bands, as in design mode. */
    boolean isActive();

    boolean hasFrame();

    boolean intersects(int row, int col);

    boolean isXsltEnabled();

    void setXsltEnabled(boolean enabled);

    /** Whether the range's cells come from its stylesheet. */
    boolean isXsltApplied();

    /**
     * ReportRangeLoader.execute calls this with true when its "report" choice is selected, before
     * it refreshes the query.
     */
    void setFormatted(boolean formatted) throws F1Exception;

    void updateRangeSize(CellRange bounds);

    void markChanged();

    /** The loader that fills the range from its query. */
    DataLoader getDataLoader();

    /** The value formats the range's fields are shown with. */
    DataLoader.Formatter getFormatter();
}
