package com.f1j.data.query;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a JDBC result: one field per column, typed from its SQL type, and one group
 * per grouping column.
 */
public class QueryMetaDataImpl extends BaseQueryMetaData {

    private final ColumnInfo[] columns;

    public QueryMetaDataImpl(ColumnInfo[] columns, QueryFieldInfo[] fields, QueryGroupInfo[] groups) {
        super(fields, groups);
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    /**
     * Builds the metadata of a result; groupingColumns holds 1-based column numbers, or null.
     */
    public static QueryMetaDataImpl create(ResultSetMetaData md, int[] groupingColumns) throws SQLException {
        int n = md.getColumnCount();
        ColumnInfo[] columns = new ColumnInfo[n];
        QueryFieldInfo[] fields = new QueryFieldInfo[n];
        // A null groupingColumns gives no groups, and every field gets kNoGroup.
        int groupCount = groupingColumns == null ? 0 : groupingColumns.length;
        QueryGroupInfo[] groups = new QueryGroupInfo[groupCount];
        for (int i = 0; i < n; i++) {
            // A non-empty label, such as an alias from AS, wins over the column name.
            String label = md.getColumnLabel(i + 1);
            String name = label == null || label.length() == 0 ? md.getColumnName(i + 1) : label;
            // ColumnInfo keeps the raw column name beside the chosen one.
            columns[i] = new ColumnInfo(md.getColumnName(i + 1), md.getColumnType(i + 1), name,
                    md.getTableName(i + 1), md.getSchemaName(i + 1));
            int group = QueryMetaData.kNoGroup;
            // A column listed twice gets the later group index.
            for (int g = 0; g < groupCount; g++) {
                if (groupingColumns[g] == i + 1)
                    group = g;
            }
            fields[i] = new FieldDefinition(name, fieldType(md.getColumnType(i + 1)), group);
        }
        for (int g = 0; g < groupCount; g++) {
            // Numbers are 1-based: {3, 1} puts group 0 over field 2 and group 1 over field 0. A
            // number past the column count gets an empty name but keeps its index.
            int col = groupingColumns[g] - 1;
            groups[g] = new GroupDefinition(col < n ? fields[col].getName() : "", col);
        }
        return new QueryMetaDataImpl(columns, fields, groups);
    }

    /**
     * The field type of a java.sql.Types code.
     */
    public static int fieldType(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return QueryMetaData.kTypeBoolean;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            // Every numeric SQL type, integral or not, maps to kTypeDouble.
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return QueryMetaData.kTypeDouble;
            case Types.DATE:
                return QueryMetaData.kTypeDate;
            case Types.TIME:
                return QueryMetaData.kTypeTime;
            case Types.TIMESTAMP:
                return QueryMetaData.kTypeTimeStamp;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return QueryMetaData.kTypeLongText;
            // Character, binary and any unlisted types become text.
            default:
                return QueryMetaData.kTypeText;
        }
    }
}
