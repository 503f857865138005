package com.f1j.data;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.calnodor.util.F1Exception;

/**
 * The queries of one data source.
 */
public interface DataQueryCollection {
    DataQuery factory(String name) throws F1Exception;

    /**
     * This form makes a query from an existing query instead of a name.
     */
    DataQuery factory(DataQuery query) throws F1Exception;

    Source getDataSource();

    /** The queries in refresh-index order, or null when there are none. */
    DataQuery[] get();

    String[] getNames();

    /**
     * Check this before get, which returns null rather than an empty array when there are no
     * queries.
     */
    boolean isEmpty();

    DataQuery find(String name);

    DataQuery find(DataRange range);

    void delete(DataQuery query);

    void delete(String name);

    void clear();

    CellAdapter getAdapter();

    void refresh() throws Exception;

    /**
     * Refreshes only the named query; the other refresh forms take all queries or one query
     * object.
     */
    void refresh(String name) throws Exception;

    void refresh(DataQuery query) throws Exception;

    void refreshParameters();

    boolean isParameterRequired(String name);

    boolean isParameterUsed(String name);

    void setCaching(boolean caching);

    void initCaching();

    /**
     * Throws F1Exception for a name it does not accept.
     */
    void validateName(String name) throws F1Exception;

    /**
     * A name for a new query when the caller gives none.
     */
    String getDefaultName();
}
