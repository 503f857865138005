/*
 * Table model whose cells hold plain strings, Booleans, or `CellValue` objects that keep a
 * selectable list of choices. The string getters trim text and turn blank text into null, so
 * callers test for null rather than empty strings. `setValueAt` writes into an existing
 * `CellValue` instead of replacing it, which keeps the cell's choice list. The class of each
 * column is decided from the value in row 0.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.SimpleTableModel;
import com.calnodor.util.Obj;

public class ParameterTableModel extends SimpleTableModel
{
  private EditableTable table;

  public ParameterTableModel(String colNames[])
  {
    for (int i = 0; i < colNames.length; i++)
      appendColumn(colNames[i], (Object[])null);

  }


  public void setTable(EditableTable t)
  {
    table = t;
  }


  public EditableTable getTable()
  {
    return table;
  }


  /**
   * Returns null for any cell that does not hold a `CellValue`; the type and string helpers below
   * require a `CellValue` cell.
   */
  public CellValue getCell(int row, int col)
  {
    Object o = getValueAt(row, col);
    return o == null || !(o instanceof CellValue) ? null : (CellValue)o;
  }


  public int getCellType(int row, int col)
  {
    return getCell(row, col).getIndex();
  }


  public String getCellString(int row, int col)
  {
    String s = getCell(row, col).getValue();
    if (s != null) {
      s = s.trim();
      if (s.length() <= 0)
        s = null;
    }
    return s;
  }


  /**
   * Turns a `CellValue` into its trimmed text and anything else into its `toString`. For example,
   * "  x " gives "x" and "   " gives null.
   */
  public String getStringValue(int row, int col)
  {
    Object v = getValueAt(row, col);
    if (v == null)
      return null;
    String s = null;
    if (v instanceof String)
      s = (String)v;
    else
    if (v instanceof CellValue)
      s = getCellString(row, col);
    else
      s = v.toString();
    if (s != null) {
      s = s.trim();
      if (s.length() < 1)
        s = null;
    }
    return s;
  }


  /**
   * Any value that is not a Boolean, including null, reads as false.
   */
  public boolean getBooleanValue(int row, int col)
  {
    Object v = getValueAt(row, col);
    if (v == null)
      return false;
    return v != null && (v instanceof Boolean) ? ((Boolean)v).booleanValue() : false;
  }


  public void setCellValue(int row, int col, Object value)
  {
    getCell(row, col).setValue(value);
  }


  public void setCellType(int row, int col, int type)
  {
    getCell(row, col).selectIndex(type);
  }


  /**
   * A `CellValue` cell is updated in place, keeping its choices; other cells are replaced.
   */
  public void setValueAt(Object aValue, int row, int col)
  {
    Object oldValue = getValueAt(row, col);
    if (oldValue instanceof CellValue)
      ((CellValue)oldValue).setValue(aValue);
    else
      super.setValueAt(aValue, row, col);
    fireTableRowsUpdated(row, row);
  }


  /**
   * A `CellValue` in row 0 maps the column to mapper class 64, or null if that class cannot be
   * loaded; a Boolean in row 0 maps it to Boolean.
   */
  public Class getColumnClass(int column)
  {
    Object v = getValueAt(0, column);
    if (v != null) {
      if (v instanceof CellValue) {
        Class clazz = null;
        try {
          clazz = Obj.getMapperClass((short)64);
        }
        catch (ClassNotFoundException ex) { }
        return clazz;
      }
      if (v instanceof Boolean)
        return Boolean.class;
    }
    return super.getColumnClass(column);
  }

}
