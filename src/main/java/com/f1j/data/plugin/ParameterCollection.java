package com.f1j.data.plugin;

import com.f1j.ss.report.ReportParameter;

/**
 * The report parameters of a book, as seen by queries and plug-ins.
 */
public interface ParameterCollection {
    /**
     * All the report parameters of the book.
     */
    ReportParameter[] get();

    ReportParameter findParameter(String name);

    boolean isSystemParameter(ReportParameter parameter);

    void delete(String name);
}
