/*
 * Lets the user pick an ordered list of grouping columns in a one-column editable table, then
 * stores them in the XML options. loadSettings builds one row per parameter name. The saved
 * grouping columns come first, and a blank row follows for each other column. The model keeps
 * chosen names packed at the top. Each row's combo offers only names not used by other rows.
 * saveSettings turns the filled rows back into 1-based column positions and sets EnableGrouping,
 * and validatePage calls it before the base check.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.CharReplacingCellRenderer;
import com.f1j.swing.tools.CharReplacingListRenderer;
import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.StringList;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class GroupingPage extends QueryPanelBase {
	private JScrollPane scrollPane = null;
	private EditableTable groupTable = null;
	private ParameterTableModel columnsTable;

	GroupingPage(DataQueryDlg dialog) {
		super(dialog, 887);
	}

	public JComponent createCustomControl(ControlInfo info) {
		switch (info.id) {
		case 784:
			String[] columnNames = DialogBuilder.splitItems(getResourceString(888));
			// This model makes column 0 behave as a packed list: a row can be edited only below a
			// filled row, and clearing a row shifts the rows under it up.
			columnsTable = new ParameterTableModel(columnNames) {
				private String emptyValue;

				private boolean isEmptyRow(int row) {
					String s = getStringValue(row, 0);
					return (s == null || s.length() < 0 || s.equalsIgnoreCase(emptyValue));
				}

				public boolean isCellEditable(int row, int col) {
					switch (col) {
					default:
						return super.isCellEditable(row, col);
					case 0:
						// Row 0 is always editable, and any other row only when the row above
						// holds a value, so no gap can open between chosen columns.
						return (row == 0 ? true : !isEmptyRow(row - 1));
					}
				}

				public void setValueAt(Object value, int row, int col) {
					switch (col) {
					default:
						super.setValueAt(value, row, col);
						break;
					case 0:
						// Example: rows A, B, C, blank with row 0 cleared. Rows below are copied
						// up one place, and the copy stops once the blank lands in row 2. The last
						// row then gets emptyValue, giving B, C, blank, blank.
						if (value == null || trimToNull(value.toString()) == null) {
							for (int rowid = row; rowid < this.getRowCount() - 1; rowid++) {
								String s = getStringValue(rowid + 1, 0);
								super.setValueAt(s, rowid, 0);
								if (trimToNull(s) == null) {
									break;
								}
							}
							super.setValueAt(emptyValue, this.getRowCount() - 1, 0);
						} else {
							super.setValueAt(value, row, col);
						}
						fireTableRowsUpdated(row, row);
						break;
					}
				}
			};
			groupTable = new EditableTable(columnsTable, true) {
				private TypeComboEditor typeCombo;
				private CharReplacingCellRenderer cellRenderer = new CharReplacingCellRenderer('!', '.');

				{
					typeCombo = createTypeCombo(null, false, GroupingPage.this);
					typeCombo.setRenderer(new CharReplacingListRenderer('!', '.'));
					setColumnEditor(typeCombo, 0);
				}

				public TableCellRenderer getCellRenderer(int row, int col) {
					if (col == 0) {
						return cellRenderer;
					}
					return super.getCellRenderer(row, col);
				}

				// The combo is refilled each time editing starts in column 0, so its list matches
				// what the other rows hold at that moment.
				public TableCellEditor getCellEditor(int row, int col) {
					if (col == 0) {
						typeCombo.removeAllItems();
						String[] values = getAvailableValues(row);
						if (values != null) {
							for (int i = 0; i < values.length; i++) {
								typeCombo.addItem(values[i]);
							}
						}
					}
					return super.getCellEditor(row, col);
				}
			};
			scrollPane = new JScrollPane(groupTable);
			groupTable.setScrollPane(scrollPane);
			groupTable.initialize();
			return scrollPane;
		}
		return super.createCustomControl(info);
	}

	private boolean containsColumn(int[] arr, int value) {
		if (arr == null)
			return false;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value)
				return true;
		}
		return false;
	}

	protected void loadSettings() throws Throwable {
		// Rows are rebuilt from scratch: first one per saved grouping column in saved order, then
		// one single-space row per remaining column.
		columnsTable.clear();
		getMetaDataArray();
		String[] columns = getParameterNames();
		if (columns != null) {
			Object[] rowData = new Object[columnsTable.getColumnCount()];
			int[] grColumns = getXmlOptions().getGroupingColumns();
			if (grColumns != null) {
				for (int i = 0; i < grColumns.length; i++) {
					// Saved grouping columns are 1-based. With names {a, b, c} and saved {3, 1},
					// the rows are c, a, then one blank row for b.
					rowData[0] = new CellValue(columns, columns[grColumns[i] - 1]);
					columnsTable.addRow(rowData);
				}
			}
			for (int i = 0; i < columns.length; i++) {
				if (!containsColumn(grColumns, i + 1)) {
					rowData[0] = new CellValue(columns, " ");
					columnsTable.addRow(rowData);
				}
			}
		}

		groupTable.setupColumns(0, columns, 20, false);
		groupTable.initialize();
	}

	protected void saveSettings() throws Throwable {
		// There are two passes. The first counts filled rows to size the array, and the second
		// maps each filled name to its 1-based position among the parameter names.
		int notEmpty = 0;
		for (int i = 0; i < groupTable.getRowCount(); i++) {
			if (trimToNull(columnsTable.getStringValue(i, 0)) != null) {
				notEmpty++;
			}
		}

		if (notEmpty > 0) {
			int[] grCol = new int[notEmpty];
			StringList columns = new StringList(getParameterNames(), false, false, true);

			int r = 0;

			for (int i = 0; i < groupTable.getRowCount(); i++) {
				String subrow = trimToNull(columnsTable.getStringValue(i, 0));
				if (subrow != null) {
					grCol[r++] = columns.indexOf(subrow) + 1;
				}
			}
			getXmlOptions().setGroupingColumns(grCol);
			getXmlOptions().setIntermediateXmlOption("EnableGrouping", "true");
		} else {
			// With no column chosen, an empty list is stored and grouping is switched off.
			getXmlOptions().setGroupingColumns(new int[0]);
			getXmlOptions().setIntermediateXmlOption("EnableGrouping", "false");
		}
	}

	protected boolean validatePage() {
		try {
			// Settings are written before the base check, and an exception thrown while saving is
			// discarded.
			saveSettings();
		} catch (Throwable th) {
		}
		return super.validatePage();
	}

	/**
	 * Returns a leading single space, which lets the user clear the row, then the names not taken
	 * by other rows. The scan stops at the first blank row other than this one. Example: names {a,
	 * b, c} and rows a, b, blank give row 2 {" ", c} and row 0 {" ", a, c}.
	 */
	public String[] getAvailableValues(int row) {
		String[] columns = getParameterNames();
		int size = columns.length;
		StringList all = new StringList(columns, false, false, false);
		all.insertAt(" ", 0);

		for (int i = 0; i < size; i++) {
			if (i == row) {
				continue;
			}
			String subrow = trimToNull(columnsTable.getStringValue(i, 0));
			if (subrow == null) {
				return all.toArray2();
			}
			all.remove(subrow);
		}
		return all.toArray2();
	}
}
