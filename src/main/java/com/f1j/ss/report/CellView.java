package com.f1j.ss.report;

import com.f1j.spreadsheet.TextSerializable;

/**
 * Node in a report tree; its name labels ReportCursor entries.
 */
public interface CellView  extends TextSerializable {

    void addListener(final ReportNodeListener listener);

    void removeListener(final ReportNodeListener listener);

    CellView getParent();

    String getName();

    CellView getNext();

    void setName(final String name);

    void setDescription(final String description);

    /**
     * ReportCursor places a new node after each leading node whose view it accepts.
     */
    boolean accepts(final CellView key);

    boolean matches(final CellView key);

    boolean isExpanded();

    boolean isVisible();

    CellView getChild();

    /** The enclosing band; walks toward the root. */
    CellView getPrevious();

    String getText();

    /** True for the detail band, which holds the rows. */
    boolean isRow();

    /** True for the root band, where walks toward the root stop. */
    boolean isSentinel();

    /** Whether the view is the same band as the other. */
    boolean isSameSection(CellView other);

}
