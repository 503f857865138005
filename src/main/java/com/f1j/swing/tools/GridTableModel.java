package com.f1j.swing.tools;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * A transposed grid: each column is an item and each row one of its attributes. Attribute rows
 * can be hidden; table rows are the shown attributes. Each column also has an active flag and a
 * preferred width.
 */
public class GridTableModel extends AbstractTableModel
{
	/**
	 * labels and hidden run parallel, one entry per attribute. Each Column's values also has one
	 * entry per attribute.
	 */
	private final Vector labels = new Vector();
	private final Vector hidden = new Vector();
	private final Vector columns = new Vector();
	private TableColumnModel columnModel;

	private static class Column
	{
		String name;
		Vector values = new Vector();
		Object active;
		int width;
	}

	/** Adds an attribute row; existing columns get "" for it. */
	public void addRow(String label)
	{
		labels.addElement(label);
		hidden.addElement(Boolean.FALSE);
		for (int i = 0; i < columns.size(); i++)
			column(i).values.addElement("");
		fireTableDataChanged();
	}

	public int getAttributeCount()
	{
		return labels.size();
	}

	public String getRowLabel(int row)
	{
		// A row past the shown attributes gives -1, and elementAt then throws.
		return (String)labels.elementAt(getRowType(row));
	}

	/** The attribute a table row shows, or -1. */
	public int getRowType(int row)
	{
		for (int i = 0; i < labels.size(); i++) {
			// row counts down over shown attributes only. For example, with attribute 1 hidden,
			// table row 1 is attribute 2.
			if (!isHidden(i) && row-- == 0)
				return i;
		}
		return -1;
	}

	private int rowOf(int attribute)
	{
		// The inverse of getRowType: the number of shown attributes before this one.
		if (isHidden(attribute))
			return -1;
		int row = 0;
		for (int i = 0; i < attribute; i++) {
			if (!isHidden(i))
				row++;
		}
		return row;
	}

	private boolean isHidden(int attribute)
	{
		return ((Boolean)hidden.elementAt(attribute)).booleanValue();
	}

	public void hideRow(int attribute)
	{
		hidden.setElementAt(Boolean.TRUE, attribute);
		// Hiding shifts the row count and which attribute each row shows, so all data is reported
		// changed.
		fireTableDataChanged();
	}

	public void showRow(int attribute)
	{
		hidden.setElementAt(Boolean.FALSE, attribute);
		fireTableDataChanged();
	}

	/** The column model whose column widths follow the grid's. */
	public void attachColumnModel(TableColumnModel model)
	{
		columnModel = model;
		applyWidths();
	}

	private void applyWidths()
	{
		if (columnModel != null) {
			// Stops at the shorter of the two, since the column model may not match the grid yet.
			for (int i = 0; i < columnModel.getColumnCount() && i < columns.size(); i++)
				columnModel.getColumn(i).setPreferredWidth(column(i).width);
		}
	}

	private Column column(int i)
	{
		return (Column)columns.elementAt(i);
	}

	/**
	 * The value of a cell; byAttribute tells whether row is an attribute index rather than a
	 * table row.
	 */
	public Object getCell(int row, int col, boolean byAttribute)
	{
		int attribute = byAttribute ? row : getRowType(row);
		// -1, a row beyond the shown ones, gives null instead of an exception.
		return attribute < 0 ? null : column(col).values.elementAt(attribute);
	}

	public void setCell(Object value, int row, int col, boolean byAttribute, boolean notify)
	{
		int attribute = byAttribute ? row : getRowType(row);
		column(col).values.setElementAt(value, attribute);
		int shown = rowOf(attribute);
		// A hidden attribute changes without an event, since no table row shows it.
		if (notify && shown >= 0)
			fireTableCellUpdated(shown, col);
	}

	/** Appends a column; defaults give its attribute values. Returns its index. */
	public int appendColumn(String name, Object[] defaults, Object active, int width)
	{
		return insertColumn(columns.size(), name, defaults, active, width);
	}

	public int insertColumn(int index, String name, Object[] defaults, Object active, int width)
	{
		Column c = new Column();
		c.name = name;
		c.active = active;
		c.width = width;
		for (int i = 0; i < labels.size(); i++)
			c.values.addElement(defaults != null && i < defaults.length ? defaults[i] : "");
		columns.insertElementAt(c, index);
		fireTableStructureChanged();
		// A structure change lets JTable rebuild its columns at default widths, so the grid's
		// widths are applied again after it.
		applyWidths();
		return index;
	}

	public void deleteColumn(int index)
	{
		columns.removeElementAt(index);
		fireTableStructureChanged();
		applyWidths();
	}

	public Object getColumnActive(int col)
	{
		return column(col).active;
	}

	public void setColumnActive(int col, Object active)
	{
		// No event, because no cell shows the active flag.
		column(col).active = active;
	}

	public int getRowCount()
	{
		int n = 0;
		for (int i = 0; i < labels.size(); i++) {
			if (!isHidden(i))
				n++;
		}
		return n;
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public String getColumnName(int col)
	{
		return column(col).name;
	}

	public Object getValueAt(int row, int col)
	{
		return getCell(row, col, false);
	}

	public void setValueAt(Object value, int row, int col)
	{
		setCell(value, row, col, false, true);
	}

	public boolean isCellEditable(int row, int col)
	{
		return true;
	}
}
