/*
 * A table of query parameters with a name column and a type column whose cells hold type names.
 * When guardEditing is set, edits to column 0 are checked. A name that the book's data sources
 * still use cannot be renamed, and a non-empty name must be a valid parameter expression. After an
 * edit in either column, a name whose type code is 6 is normalized through
 * ReportCell.normalizeFormula. typeNames comes from dialog string 861 split into items, and the
 * two mapping methods convert between those names and numeric codes.
 */
package com.f1j.swing.data;

import com.f1j.data.query.SqlParameterParser;
import com.f1j.spreadsheet.BookModel;
import com.f1j.ss.report.ReportCell;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;

import javax.swing.event.ChangeEvent;

class ParameterSectionPanel extends EditableTable {
	private final int nameColumn;

	private final int typeColumn;

	private final BookModel book;

	private final Dialog dialog;

	private final String[] typeNames;

	/**
	 * Holds the previous name for each row, set through setEditHandler. Edits are compared against
	 * it to detect renames.
	 */
	private StringList editHandler = null;

	public ParameterSectionPanel(ParameterTableModel model,
			boolean omitEmptyLastRow, int aColumn, int bColumn, Dialog d,
			BookModel book, boolean guardEditing) {
		super(model, omitEmptyLastRow);
		nameColumn = aColumn;
		typeColumn = bColumn;
		this.book = book;
		dialog = d;
		typeNames = DialogBuilder.splitItems(dialog.getString(861));
		if (guardEditing) {
			setEditGuards(new CellEditGuard[] { new CellEditGuard() {

				boolean validate(int row, int column, Object value) {
					if (column == 0) {
						String newValue;
						if (!(value instanceof String)) {
							return false;
						}
						newValue = (String) value;
						// The rename check applies only to rows that have a previous name.
						if (row < getEditHandler(ParameterSectionPanel.this).size()) {
							String oldValue = getEditHandler(
									ParameterSectionPanel.this).get(row); // old value
							// Rejects renaming a name that is in use. It shows message 647,
							// cancels the edit and writes the old name back.
							if (oldValue != null && !oldValue.equals(newValue)
									&& getBookModel(
											ParameterSectionPanel.this)
											.getBook().getDataSourceCollection()
											.isParameterUsed(oldValue)) {
								MessageBox.showMessageDialog(
										getDialog(ParameterSectionPanel.this),
										RscBase.substitutePlaceholders(getDialog(
												ParameterSectionPanel.this)
												.getString(
														647),
												oldValue), getDialog(
												ParameterSectionPanel.this).getTitle(),
										0);
								cancelEditing();
								setValueAt(oldValue, row, column);
								return false;
							}
						}
						// An invalid expression shows message 646, cancels the edit and reopens
						// the same cell for editing.
						if (newValue.length() > 0
								&& !SqlParameterParser
										.isValidExpression(getBookModel(
												ParameterSectionPanel.this)
												.getBook()
												.getGroup(), newValue)) {
							MessageBox.showMessageDialog(
									getDialog(ParameterSectionPanel.this),
									RscBase.substitutePlaceholders(getDialog(
											ParameterSectionPanel.this).getString(
											646), newValue), getDialog(
											ParameterSectionPanel.this).getTitle(),
									0);
							cancelEditing();
							editCellAt(row, column);
							return false;
						}
					}
					return true;
				}
			}
			});
		}
	}

	public void setEditHandler(StringList sl) {
		editHandler = sl;
	}

	public void editingStopped(javax.swing.event.ChangeEvent e) {
		int col = 0;
		int row = 0;

		// The editing row and column are read before super.editingStopped, because JTable resets
		// both to -1 when it removes the editor.
		col = getEditingColumn();
		row = getEditingRow();
		super.editingStopped(e);
		if (nameColumn == col || typeColumn == col) {
			String paramName;
			Object paramType;
			short type;
			Object nameValue;

			nameValue = getValueAt(row, nameColumn);
			paramType = getValueAt(row, typeColumn);

			if (nameValue instanceof String && paramType instanceof CellValue) {
				type = (short) typeCodeForName(((CellValue) paramType)
						.getValue());
				paramName = (String) nameValue;
				if ((6 == type && paramName.length() > 0)) {
					try {
						String normalized;
						normalized = ReportCell.normalizeFormula(book, type,
								paramName);
						// The comparison is by reference, so a value is written back only when a
						// different string object is returned.
						if (normalized != paramName) {
							// If an editor is still active on the type column, it is stopped
							// before the name is written. The name cell is then opened for
							// editing.
							if (col == typeColumn && getCellEditor() != null) {
								getCellEditor().stopCellEditing();
							}
							setValueAt(normalized, row, nameColumn);
							if (col == typeColumn)
								editCellAt(row, nameColumn);
						}
					} catch (F1Exception e1) {
						// If the type was edited, the name is cleared. If the name was edited, the
						// error message is shown. In both cases the name cell is reopened for
						// editing.
						if (col == typeColumn) {
							setValueAt("", row, nameColumn);
						} else {
							MessageBox.showMessageDialog(dialog, e1
									.getLocalizedMessage(), book
									.getApplicationName(), 0);
						}
						editCellAt(row, nameColumn);
					}
				}
			}
		}
	}

	String[] getTypeNames() {
		return typeNames;
	}

	/**
	 * Each code and the same code plus 16384 give the same name: 4 and 16388 both give
	 * typeNames[1]. Unknown codes give typeNames[0]. typeCodeForName(typeNameForCode(16386))
	 * returns 2.
	 */
	String typeNameForCode(int code) {
		switch (code) {
		case 2:
		case 16386:
			return typeNames[2];
		case 3:
		case 16387:
			return typeNames[3];
		case 4:
		case 16388:
			return typeNames[1];
		case 5:
		case 16389:
			return typeNames[4];
		case 6:
		case 16390:
			return typeNames[5];
		}
		return typeNames[0];
	}

	/**
	 * Inverse of typeNameForCode. Any name that does not match typeNames[0] through typeNames[4]
	 * gives 6.
	 */
	int typeCodeForName(String name) {
		if (name.equals(typeNames[0]))
			return 1;
		if (name.equals(typeNames[1]))
			return 4;
		if (name.equals(typeNames[2]))
			return 2;
		if (name.equals(typeNames[3]))
			return 3;
		if (name.equals(typeNames[4]))
			return 5;
		return 6;
	}

	static StringList getEditHandler(ParameterSectionPanel panel) {
		return panel.editHandler;
	}

	static BookModel getBookModel(ParameterSectionPanel panel) {
		return panel.book;
	}

	static Dialog getDialog(ParameterSectionPanel panel) {
		return panel.dialog;
	}
}
