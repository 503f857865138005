package com.f1j.ss.report;

import com.calnodor.util.F1Exception;

/**
 * A parameter whose value and type a query may set in place.
 */
public interface EditableReportParameter extends ReportParameter {
    /**
     * Sets the value text and its type together in one call.
     */
    void assign(String value, short type) throws F1Exception;
}
