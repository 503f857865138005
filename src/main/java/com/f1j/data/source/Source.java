package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.handler.Handler;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

/**
 * A named data source of a book: a JDBC database, a file, a stream, a DOM or a plug-in. Its type
 * code is 0 for JDBC, 2 for a file, 5 for a stream, 6 for a DOM and 7 for a plug-in.
 */
public interface Source {
    short getType();
    String getName();
    void setName(String name) throws F1Exception;
    Group getGroup();
    DataQueryCollection getDataQueryCollection();
    DataRange[] getDataRanges();
    boolean hasQueries();
    Handler getDataHandler();
    /**
     * In SourceImpl, -1 means no data handler has been chosen.
     */
    int getDataHandlerType();
    void setDataHandler(int type) throws F1Exception;
    int getRefreshIndex();
    /**
     * SourceImpl clamps the index to the range -1 to 128.
     */
    void setRefreshIndex(int index);
    boolean isEnableBackgroundRefresh();
    void setEnableBackgroundRefresh(boolean enable);
    boolean isEnableSourceRemovalBeforeSave();
    void setEnableSourceRemovalBeforeSave(boolean enable);
    String getIntermediateXmlOption(String name);
    /**
     * SourceImpl passes the option on to each of the source's current queries.
     */
    void setIntermediateXmlOption(String name, String value) throws F1Exception;
    void releaseConnection();
    void reset();
}
