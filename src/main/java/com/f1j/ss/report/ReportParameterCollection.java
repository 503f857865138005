package com.f1j.ss.report;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.plugin.ParameterCollection;
import com.calnodor.util.F1Exception;

/**
 * The report parameters of a book.
 */
public interface ReportParameterCollection extends ParameterCollection {
    /**
     * Five booleans follow the constraints string, and only their order tells them apart, so
     * callers must keep it.
     */
    ReportParameter addParameter(String name, short type, String constraints, boolean addRange,
            boolean resolve, boolean strip, boolean addCell) throws F1Exception;

    String nextParameterName();

    /** The named parameter, added as a text parameter with the value when missing. */
    ReportParameter add(String name, String value, boolean strip) throws F1Exception;

    boolean isAutoRefresh();

    void refresh(DataSourceCollection sources) throws F1Exception;

    /** Ties the parameters to the queries of the sources, after a book is read. */
    void bind(DataSourceCollection sources) throws F1Exception;

    /** Removes the parameters that no query uses, except system parameters. */
    void purge();

    /** Gives each parameter the value of the book's defined name of the same name. */
    void setToDefinedNames(DataSourceCollection sources);

    /** Sets the value of the named parameter, adding it when add is true and it is missing. */
    void setParameter(String name, String value, boolean add);
}
