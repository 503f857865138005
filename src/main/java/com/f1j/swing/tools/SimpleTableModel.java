package com.f1j.swing.tools;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of named columns and rows of values. Added rows are copied, so a caller may reuse
 * its array.
 */
public class SimpleTableModel extends AbstractTableModel
{
	private final Vector columnNames = new Vector();
	private final Vector rows = new Vector();

	/**
	 * Adds a column; values, if given, fill it for the existing rows.
	 */
	public void appendColumn(String name, Object[] values)
	{
		int column = columnNames.size();
		columnNames.addElement(name);
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[])rows.elementAt(i);
			// Each row grows to the new column count with its old values in place; the new cell
			// takes values[i], or null when values is null or has fewer entries than there are
			// rows.
			Object[] wider = new Object[column + 1];
			System.arraycopy(row, 0, wider, 0, Math.min(row.length, column));
			wider[column] = values != null && i < values.length ? values[i] : null;
			rows.setElementAt(wider, i);
		}
		fireTableStructureChanged();
	}

	/** Appends a copy of the values as a row; missing values are null. */
	public void addRow(Object[] values)
	{
		// A row always has the current column count: extra values are dropped and missing ones
		// stay null.
		Object[] row = new Object[columnNames.size()];
		if (values != null)
			System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
		rows.addElement(row);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void appendRow(Object[] values)
	{
		addRow(values);
	}

	public void deleteRow(int row)
	{
		rows.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}

	public void removeRow(int row)
	{
		deleteRow(row);
	}

	/** Removes all rows. */
	public void clear()
	{
		// Counted before emptying so the deletion event covers rows 0 to n - 1; an empty model
		// fires nothing.
		int n = rows.size();
		rows.removeAllElements();
		if (n > 0)
			fireTableRowsDeleted(0, n - 1);
	}

	public void clearRows()
	{
		clear();
	}

	public void removeAllRows()
	{
		clear();
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return columnNames.size();
	}

	public String getColumnName(int column)
	{
		return (String)columnNames.elementAt(column);
	}

	/** Null for a cell outside the rows. */
	public Object getValueAt(int row, int column)
	{
		// Only the row is checked; a column outside the row still throws.
		if (row < 0 || row >= rows.size())
			return null;
		return ((Object[])rows.elementAt(row))[column];
	}

	public void setValueAt(Object value, int row, int column)
	{
		((Object[])rows.elementAt(row))[column] = value;
		fireTableCellUpdated(row, column);
	}

	/** The cell's value as text; "" for an empty cell. */
	public String getCellText(int row, int column)
	{
		Object value = getValueAt(row, column);
		return value == null ? "" : value.toString();
	}

	public boolean isCellEditable(int row, int column)
	{
		return true;
	}
}
