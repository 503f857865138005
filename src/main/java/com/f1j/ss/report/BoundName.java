package com.f1j.ss.report;

import com.f1j.spreadsheet.TextSerializable;

/**
 * A name bound to report cells, as found by a name lookup.
 */
public interface BoundName extends TextSerializable {
    /**
     * The name by which the lookup found these report cells.
     */
    String getName();
}
