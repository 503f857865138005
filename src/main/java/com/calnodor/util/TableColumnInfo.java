package com.calnodor.util;

/**
 * A column of a database table as its metadata describes it.
 */
public class TableColumnInfo {
    private final String name;
    private final int sqlType;
    private final String catalog;
    private final String schema;
    private final String remarks;

    public TableColumnInfo(String name, int sqlType, String catalog, String schema, String remarks) {
        // Nothing is checked: each value, null included, is returned as it was passed.
        this.name = name;
        this.sqlType = sqlType;
        this.catalog = catalog;
        this.schema = schema;
        this.remarks = remarks;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getRemarks() {
        return remarks;
    }
}
