package com.f1j.swing.tools;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table that keeps track of the column the user works in.
 */
public class EditableGridTable extends JTable
{
	/** The focused column; -1 for none. */
	protected int selectionIndex = -1;

	public EditableGridTable(TableModel model)
	{
		super(model);
		// Columns can't be dragged, so a view column index stays equal to the model column index.
		getTableHeader().setReorderingAllowed(false);
	}

	public void changeSelection(int row, int column, boolean toggle, boolean extend)
	{
		// Recorded before the selection is applied, so listeners notified during it already see
		// the new column.
		selectionIndex = column;
		super.changeSelection(row, column, toggle, extend);
	}

	/**
	 * Selects a cell and makes it visible; mode 1 also moves the focus to the table.
	 */
	public void selectCell(int row, int column, boolean toggle, boolean extend, short mode)
	{
		changeSelection(row, column, toggle, extend);
		// Other modes change the selection without taking the focus.
		if (mode == 1)
			requestFocus();
	}

	/** The focused column, or -1. */
	public int getFocusedColumn()
	{
		// A column recorded before columns were removed may be out of range; it then reads as -1.
		return selectionIndex < getColumnCount() ? selectionIndex : -1;
	}
}
