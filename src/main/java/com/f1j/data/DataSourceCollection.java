package com.f1j.data;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.source.Source;
import com.calnodor.util.F1Exception;

/**
 * The data sources of a book. Names are unique, ignoring case.
 */
public interface DataSourceCollection {
    /**
     * Makes a source of the given type: 0 JDBC, 2 file, 5 stream, 6 DOM.
     */
    Source factory(String name, int type) throws F1Exception;

    /**
     * Makes a plug-in source (type 7) around the plug-in.
     */
    Source factory(String name, int type, DataPlugIn plugIn) throws F1Exception;

    void delete(Source source);

    /**
     * Matches the name ignoring case, and returns null when there is no match.
     */
    Source find(String name);

    /** The source whose query fills the range, or null. */
    Source find(DataRange range);

    /** The sources, or null when there are none. */
    Source[] get();

    String[] getNames();

    int getSize();

    CellAdapter getAdapter();

    void addPlugInSourceType(DataPlugIn plugIn);

    DataPlugIn[] getPlugInSourceTypes();

    /**
     * Refreshes the queries of every source.
     */
    void refresh() throws Exception;

    void refreshParameters();

    boolean isParameterRequired(String name);

    boolean isParameterUsed(String name);

    void setCaching(boolean caching);

    void initCaching();

    void releaseConnections();

    void makeRangesUnused();

    void compactRanges();
}
