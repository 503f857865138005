/*
 * Describes one query column: its table and column names, SQL type, group index and display text.
 * It maps the SQL type to the type code that the field interface reports. The constructor fills in
 * a missing qualified name and label, and clone passes the filled-in values back in, so nothing is
 * derived twice.
 */
package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

import java.sql.Types;

public class FieldDescriptor extends Obj implements QueryFieldInfo {

  private String qualifiedName;
  private String label;

  private String columnName;
  private String tableName;
  private int groupIndex;
  private int sqlType;
  private int size;
  private String description;
  private String format;
  private String units;

  public FieldDescriptor(String qname,
                         String label,
                         String table,
                         String column,
                         String descr,
                         String unit,
                         String dateTimeFormat,
                         int type,
                         int position) {
    tableName = table;
    columnName = column;
    description = descr;
    format = dateTimeFormat;
    units = unit;
    sqlType = type;
    groupIndex = position;
    qualifiedName = qname;
    this.label = label;

    // With no qualified name given, it is built as table.column, or the column alone when there is
    // no table: table ORDERS and column ID give ORDERS.ID.
    if(qualifiedName == null) {
      StringBuffer buffer = new StringBuffer();
      if(tableName != null) {
        buffer.append(tableName);
        buffer.append('.');
      }
      buffer.append(columnName);
      qualifiedName = buffer.toString();
    }

    // The label falls back to the qualified name.
    if(this.label == null) {
      this.label = qualifiedName;
    }

    size = sizeOf(sqlType);
  }

  public Obj clone(CopyInfo info) {
    return new FieldDescriptor(qualifiedName, label, tableName, columnName, description, units, format, sqlType, groupIndex);
  }

  /**
   * The interface name is the display label, not the column or qualified name.
   */
  public String getName() {
    return label;
  }

  /**
   * Returns the code from sizeOf, not the java.sql.Types value, which getSqlType gives.
   */
  public int getType() {
    return getFieldType();
  }

  public int getGroupIndex2() {
    return getGroupIndex();
  }

  public int getFieldType() {
    return size;
  }

  public String getDescription() {
    return description;
  }

  public String getColumnName() {
    return columnName;
  }

  public int getGroupIndex() {
    return groupIndex;
  }

  public String getTableName() {
    return tableName;
  }

  public int getSqlType() {
    return sqlType;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public void setGroupIndex(int position) {
    groupIndex = position;
  }

  /**
   * CHAR, VARCHAR and any java.sql.Types value not listed here all map to 1024.
   */
  private int sizeOf(int fieldType) {
    int fieldSize = 1024;
    switch(fieldType) {
      case Types.CHAR:
      case Types.VARCHAR:
        fieldSize = 1024;
        break;
      case Types.LONGVARCHAR:
        fieldSize = 2048;
        break;
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
        fieldSize = 255;
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        fieldSize = 32;
        break;
      case Types.DATE:
        fieldSize = 16384;
        break;
      case Types.TIME:
        fieldSize = 32768;
        break;
      case Types.TIMESTAMP:
        fieldSize = 49152;
        break;
      case Types.BIT:
        fieldSize = 256;
        break;
    }
    return fieldSize;
  }
}
