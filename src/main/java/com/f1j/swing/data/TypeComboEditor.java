/*
 * A table-cell combo box listing the given items, editable when longString is true.
 * setSelectedItem replaces a CellValue with its text so the selection matches items as strings.
 */
package com.f1j.swing.data;

import javax.swing.JComboBox;

public class TypeComboEditor extends JComboBox {
	private int rowIndex = -1;

	private int columnIndex = -1;

	public TypeComboEditor(String[] items, boolean longString) {
		if (items != null)
			for (int i = 0; i < items.length; i++)
				addItem(items[i]);
		if (longString)
			setEditable(true);
	}

	public void setSelectedItem(Object value) {
		if (value instanceof CellValue)
			value = ((CellValue) value).toString();
		super.setSelectedItem(value);

	}

	public void setPosition(int row, int column) {
		rowIndex = row;
		columnIndex = column;

	}
}
