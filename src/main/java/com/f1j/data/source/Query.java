package com.f1j.data.source;

import com.calnodor.util.F1Exception;

/**
 * A source that carries its own query text and connection parameters.
 */
public interface Query {
    void setQuery(String query) throws F1Exception;
    /**
     * For a file the parameters are its path; for JDBC they are the database URL.
     */
    void setConnectionParameters(String parameters) throws F1Exception;
}
