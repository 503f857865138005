package com.f1j.data.source;

import com.calnodor.util.F1Exception;

/**
 * A query source whose query text takes parameters by position.
 */
public interface ParameterizedQuery {
    /**
     * The value arrives as text, whatever its SQL type.
     */
    void setParameter(int index, int sqlType, String value) throws F1Exception;
}
