package com.f1j.data.query;

/**
 * A column of a database table or result: name, SQL type, label, table and schema.
 */
public class ColumnInfo {

    /**
     * All fields are final, so an instance never changes after construction; the constructor
     * checks none of them, so any string may be null.
     */
    private final String name;
    private final int sqlType;
    private final String label;
    private final String tableName;
    private final String schemaName;

    public ColumnInfo(String name, int sqlType, String label, String tableName, String schemaName) {
        this.name = name;
        this.sqlType = sqlType;
        this.label = label;
        this.tableName = tableName;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getLabel() {
        return label;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
