package com.f1j.data.query;

/**
 * A parameter that a designed query's filters need: its name, type, value and the column it
 * filters.
 */
public interface QueryParamInfo {
    String getName();

    int getType();

    /**
     * The value is a string whatever getType returns.
     */
    String getValue();

    String getColumnName();
}
