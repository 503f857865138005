package com.f1j.ss.report;

import com.f1j.spreadsheet.TextSerializable;

/**
 * Where a report name points: a reference that follows the cells it names when they move.
 */
public interface ReportTarget extends TextSerializable {
    /** The reference as it is now; null when its cells were removed. */
    TextSerializable current();
}
