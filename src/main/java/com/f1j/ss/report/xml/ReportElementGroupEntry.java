package com.f1j.ss.report.xml;

import com.f1j.ss.report.BoundName;

/**
 * An entry of a report element group, giving the name it binds.
 */
interface ReportElementGroupEntry {
    /**
     * Each entry gives a single BoundName.
     */
    BoundName getBoundName();
}
