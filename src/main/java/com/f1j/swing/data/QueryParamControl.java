/*
 * Runs a wizard page that edits query filters. The user picks a query column in a combo box and
 * edits that column's filters in a three-column table of operator, value and connector. Each
 * column's filters are held in a FilterGroup in filterGroups, split into levels. positionCursor
 * loads these groups from the query context on first open. Changing the selector saves the table
 * into the previously shown column's group (rebuildSelections) and then refills the table
 * (refreshValueSelection). applyQuery writes every group back as context filters, regenerates the
 * SQL and parameters, and refreshes the query, while suppressEvents mutes combo events during
 * programmatic refills.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryFilter;
import com.f1j.data.query.QueryColumn;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryParamInfo;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.FieldNameRenderer;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.Array;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

// The QueryParamControl provides management of query filters and parameters
class QueryParamControl extends BaseParamControl {
	/**
	 * Column chooser; item i matches filterGroups[i] and the column i of the query context.
	 */
	private JComboBox selector;

	private ParameterTableModel model;
	private EditableTable table;
	private JScrollPane scrollPane;
	private TypeComboEditor valueEditor;

	/**
	 * Operator index 0 means no filter; index k+1 stands for filter type k, as used in isNullRow,
	 * rebuildSelections and refreshValueSelection.
	 */
	private String[] operators;
	/**
	 * Connector index 1 ends the current level so the next rows start a new one; index 0 stays in
	 * the same level.
	 */
	private String[] connectors;
	/**
	 * Placeholder offered in the value column when a column has no loaded field values; picking it
	 * triggers a fetch in actionPerformed.
	 */
	private String defaultValue;

	private boolean suppressEvents;
	/**
	 * Selector index whose filters are currently in the table; -1 forces the next
	 * refreshValueSelection to rebuild.
	 */
	private int selectedIndex;

	/**
	 * Null entries mean the column has no stored filters.
	 */
	private FilterGroup[] filterGroups;
	/**
	 * Value cell set to the placeholder and waiting for field values to be fetched; -1 when none
	 * is pending.
	 */
	private int pendingRow;
	private int pendingCol;

	QueryParamControl(ControlContext context) {
		super(context, 787, 788, 789);
		defaultValue = null;
		suppressEvents = false;
		selectedIndex = -1;
		pendingRow = -1;
		pendingCol = -1;
	}

	protected void initControls() {
		super.initControls();
		defaultValue = getString(790);
		selector = getComboBox(681);
		selector.setRenderer(new FieldNameRenderer('!', '.'));
	}

	public JComponent createCustomControl(ControlInfo cinfo) {
		switch (cinfo.controlId) {
		case 683:
			String[] fields = DialogBuilder.splitItems(getString(785));
			// Pads the header labels to three with single spaces so every table column has a name.
			if (fields.length < 3) {
				String[] newFields = new String[3];
				for (int i = 0; i < fields.length; i++) {
					newFields[i] = fields[i];
				}
				for (int i = fields.length; i < 3; i++) {
					newFields[i] = " ";
				}
				fields = newFields;
			}

			operators = DialogBuilder.splitItems(getString(783));
			connectors = DialogBuilder.splitItems(getString(784));
			valueEditor = createChoice((String[])null, true);

			model = new ParameterTableModel(fields) {

				private boolean isNullRow(int i) {
					// Column 0's cell type is the operator index, so subtracting 1 gives the
					// filter type.
					return JdbcQueryFilter.isNullOperator(getCellType(i, 0) - 1);
				}

				public boolean isCellEditable(int r, int c) {
					switch (c) {
					case 0:
						return true;
					case 1:
						// The value stays locked until an operator is chosen and is never editable
						// for a null-style operator; the connector also needs a value.
						return (getCellType(r, 0) > 0) && !isNullRow(r);
					case 2:
						return (getCellType(r, 0) > 0) &&
							(getStringValue(r, 1) != null);
					}
					return super.isCellEditable(r, c);
				}

				private void appendRowIfLast(int r, int c) {
					// Keeps one blank trailing row so another filter can always be added; it fires
					// only once the last row gets an operator.
					if ((r == getRowCount() - 1) &&
						(getCellType(r, 0) > 0)) {

						Object[] o = new Object[model.getColumnCount()];
						o[0] = new CellValue(operators, operators[0]);
						o[1] = new CellValue(getColumnFields(), "");
						o[2] = new CellValue(connectors, connectors[0]);
						addRow(o);
						table.refresh();
						Rectangle rect = table.getCellRect(getRowCount() - 1, c, false);
						if (rect != null) {
							table.scrollRectToVisible(rect);
						}
					}
				}

				public void setValueAt(Object value, int r, int c) {
					switch (c) {
					case 0:
						setCellValue(r, c, value);
						if (isNullRow(r)) {
							setCellValue(r, 1, "");
						}
						// When this row and the one above both hold operator index 1, the row
						// above gets connector index 1.
						if ((r > 0) && (getCellType(r, 0) == 1) &&
							(getCellType(r - 1, 0) == 1)) {
							setCellType(r - 1, 2, 1);
							fireTableRowsUpdated(r - 1, r - 1);
						}
						// Choosing operator index 0 on any row but the last deletes that row by
						// shifting later rows up one and dropping the final row.
						if ((getCellType(r, 0) == 0) && (r < getRowCount() - 1)) {
							for (int j = r + 1; j < getRowCount(); j++) {
								setCellValue(j - 1, 0, getCell(j, 0));
								setCellValue(j - 1, 1, getCell(j, 1));
								setCellValue(j - 1, 2, getCell(j, 2));
								fireTableRowsUpdated(j, j);
							}
							fireTableRowsUpdated(r, getRowCount() - 1);
							removeRow(getRowCount() - 1);
							table.refresh();
						}
						else {
							// Repaints the previous row too, since its connector may have changed
							// above.
							fireTableRowsUpdated((r > 0 ? r - 1 : r), r);
						}
						appendRowIfLast(r, c);
						break;
					case 1:
						setCellValue(r, c, value);
						// Marks the cell pending so actionPerformed can replace the placeholder
						// with real field values.
						if (defaultValue.equals(value)) {
							setPendingCell(r, c);
						}
						fireTableRowsUpdated(r, r);
						break;
					case 2:
						setCellValue(r, c, value);
						fireTableRowsUpdated(r, r);
						break;
					default:
						super.setValueAt(value, r, c);
						break;
					}
				}
			};

			table = new EditableTable(model, true);
			table.setColumnEditor(createChoice(operators, false), 0);
			table.setColumnEditor(valueEditor, 1);
			table.setColumnEditor(createChoice(connectors, false), 2);

			// Columns 0 and 2 are fixed to the wider of header+10 and widest item+button
			// height+10, leaving room for the dropdown arrow; e.g. header 40, widest operator 30,
			// button 16 gives max(50, 56) = 56.
			int padding = getButtonHeight();
			FontMetrics metrics = table.getFontMetrics(table.getFont());
			int min = 10;
			int w = metrics.stringWidth(fields[0]) + min;
			table.setColumnWidth(0, w);
			for (int j = 0; j < operators.length; j++) {
				int cw = metrics.stringWidth(operators[j]) + padding + min;
				if (cw > w) {
					w = cw;
				}
			}
			table.setColumnMaxWidth(0, w);
			table.setColumnMinWidth(0, w);

			w = metrics.stringWidth(fields[1]) + min;
			table.setColumnWidth(1, w);

			w = metrics.stringWidth(fields[2]) + min;
			// Reads connectors[1], so at least two connector items are required.
			int w2 = metrics.stringWidth(connectors[1]) + min;
			table.setColumnWidth(2, w2);
			for (int j = 0; j < connectors.length; j++) {
				int cw = metrics.stringWidth(connectors[j]) + padding + min;
				if (cw > w) {
					w = cw;
				}
			}
			table.setColumnMaxWidth(2, w);
			table.setColumnMinWidth(2, w);
			// Preferred width is applied again after the min and max bounds are set.
			table.setColumnWidth(2, w2);

			scrollPane = new JScrollPane(table);
			table.setScrollPane(scrollPane);
			table.refresh();
			return scrollPane;
		}
		return super.createCustomControl(cinfo);
	}

	/**
	 * Rebuilds only when the selector has moved off selectedIndex; any open cell editor is dropped
	 * first, and suppressEvents keeps the combo changes made here from re-entering.
	 */
	private void refreshValueSelection() {
		if (!suppressEvents) {
			table.removeEditor();
			suppressEvents = true;

			if (selectedIndex != selector.getSelectedIndex()) {
				model.clearRows();
				selectedIndex = selector.getSelectedIndex();

				String names[] = getColumnFields();
				valueEditor.removeAllItems();
				if (names != null) {
					for (int i = 0; i < names.length; i++) {
						valueEditor.addItem(names[i]);
					}
				}

				if (selectedIndex >= 0) {
					FilterGroup groups;
					Object[] o = new Object[model.getColumnCount()];

					groups = filterGroups[selectedIndex];
					if ((groups != null) && (groups.levelCount() > 0)) {
						for (int i = 0; i < groups.levelCount(); i++) {
							FilterList list = groups.getList(i);
							for (int j = 0; j < list.filterCount(); j++) {
								FilterItem filter = list.getFilter(j);
								o[0] = new CellValue(operators,
									operators[filter.getType() + 1]);
								o[1] = new CellValue(names, filter.getValue());
								// Connector index 1 goes on the last filter of each level except
								// the final one, so levels [a,b],[c] become rows a/0, b/1, c/0 and
								// then the blank row, matching what rebuildSelections reads back.
								boolean lastItem =
									((i < groups.levelCount() - 1) &&
									(j == list.filterCount() - 1));
								o[2] = new CellValue(connectors, connectors[lastItem ? 1 : 0]);
								model.addRow(o);
							}
						}
					}
					o[0] = new CellValue(operators, operators[0]);
					o[1] = new CellValue(names, "");
					o[2] = new CellValue(connectors, connectors[0]);
					model.addRow(o);
				}
				table.refresh();
			}
			suppressEvents = false;
		}
	}

	protected void editFirstCell() {
		table.editCellAt(0, 0);
	}

	/**
	 * Runs its loading only on first open: selector items and filterGroups are built in the same
	 * column order, and a column without filters keeps a null group.
	 */
	protected void positionCursor(WizardState state) throws Throwable {
		super.positionCursor(state);
		if (isFirstOpen()) {
			suppressEvents = true;
			QueryContext activeContext = getQueryContext();
			selector.removeAllItems();
			if (activeContext != null) {
				filterGroups = new FilterGroup[activeContext.getColumnCount()];

				for (int i = 0; i < activeContext.getColumnCount(); i++) {
					QueryColumn field = activeContext.getColumn(i);

					selector.addItem(field.getFieldName());

					Vector items = field.getAllFilters();
					if ((items != null) && (items.size() > 0)) {
						FilterGroup group = new FilterGroup();

						filterGroups[i] = group;
						for (int j = 0; j < items.size(); j++) {
							JdbcQueryFilter filter = (JdbcQueryFilter) items.elementAt(j);
							if (filter.getLevel() < group.levelCount()) {
								group.addFilter(filter.getType(), filter.getComparison(),
									filter.getLevel());
							}
							else {
								group.addFilter(
									filter.getType(), filter.getComparison(),
									filter.getLevel());
							}
						}
					}
				}

				if (activeContext.getColumnCount() > 0) {
					selector.setSelectedIndex(0);
				}
			}
			// Resetting to -1 makes refreshValueSelection rebuild even if the selector index did
			// not change.
			selectedIndex = -1;
			suppressEvents = false;
			refreshValueSelection();
		}
	}

	/**
	 * Removes each query parameter whose name matches no context parameter; if the context has
	 * none, the whole collection is cleared. Context parameters with null names never match.
	 */
	private void removeStaleParameters() {
		DatabaseQuery dbQuery = (DatabaseQuery) getQueryControl().getQuery();
		DatabaseQueryParamCollection paramCollection = dbQuery.getParameterCollection();
		if (paramCollection != null) {
			Vector vctParams = getQueryContext().getParameters();
			DatabaseQueryParameter[] dbParams = null;
			int nParams = (vctParams != null) ? vctParams.size() : 0;
			if (nParams >= 1) {
				dbParams = paramCollection.get();
				if (dbParams != null) {
					for (int i = dbParams.length - 1; i >= 0; --i) {
						DatabaseQueryParameter q = dbParams[i];
						if (q != null) {
							boolean bFound = false;
							for (int j = 0; !bFound && (j < nParams); ++j) {
								QueryParamInfo param = (QueryParamInfo) vctParams.elementAt(j);
								String s = param.getName();
								bFound = ((s != null) && s.equals(q.getName()));
							}
							if (!bFound) {
								paramCollection.removeParameter(q.getName());
							}
						}
					}
				}
			}
			else {
				paramCollection.clear();
			}
		}
	}

	/**
	 * Filters must be in the context before the SQL is read; stale parameters are removed before
	 * each context parameter is added as a named input parameter.
	 */
	protected boolean applyQuery() throws Throwable {
		applyFilters(getQueryContext());

		QueryContext qc = getQueryContext();
		qc.reset();
		String sql = getQueryContext().getSql();
		DatabaseQuery dbQuery = (DatabaseQuery) getQueryControl().getQuery();
		dbQuery.setQuery(sql, false);

		removeStaleParameters();
		Vector vctParams = qc.getParameters();
		int nParams = vctParams.size();
		if (nParams > 0) {
			for (int i = 0; i < nParams; ++i) {
				QueryParamInfo param = (QueryParamInfo) vctParams.elementAt(i);
				int nType = param.getType();
				dbQuery.getParameterCollection().addInputParameter(
					0,
					DatabaseQueryParamCollection.FLAG_NAMED_PARAMETER, nType, param.getValue(), param.getColumnName(), param.getName());
			}
		}
		// Forces the table to reload from filterGroups on the next refresh.
		selectedIndex = -1;
		getQueryControl().refreshQuery();
		return true;
	}

	protected boolean canAdvance() throws Throwable {
		// filterGroups stays null until positionCursor found a query context, so nothing is
		// applied before then.
		if (filterGroups != null) {
			applyQuery();
		}
		return super.canAdvance();
	}

	public void actionPerformed(ActionEvent e) {
		if (!suppressEvents) {
			Object src = e.getSource();
			if (src == selector) {
				// selectedIndex still holds the previous column here, so its table rows are saved
				// before the new column is shown.
				rebuildSelections(selectedIndex);
				refreshValueSelection();
			}
			else if (	(src == valueEditor) && (pendingRow != -1) &&
					(pendingCol != -1)) {

				// With at most two items and the placeholder showing, the column's values are
				// fetched. The combo, the cell's options and its value are then set to the first
				// name, and editing reopens on that cell.
				if ((valueEditor.getItemCount() <= 2) &&
					defaultValue.equals(getComboText(valueEditor))) {

					valueEditor.removeAllItems();
					String[] names = fetchColumnFields();

					String s = (names == null) || (names.length < 1) ? "" : names[0];
					for (int i = 0; i < names.length; i++) {
						valueEditor.addItem(names[i]);
					}
					valueEditor.setSelectedItem(s);
					getCellValue(pendingRow, pendingCol).setOptions(names, s);
					model.setValueAt(s, pendingRow, pendingCol);
					table.editCellAt(pendingRow, pendingCol);
					pendingRow = -1;
					pendingCol = -1;
				}
			}
		}
		super.actionPerformed(e);
	}

	private void setPendingCell(int r, int c) {
		pendingRow = r;
		pendingCol = c;
	}

	private CellValue getCellValue(int r, int c) {
		return (CellValue) model.getValueAt(r, c);
	}

	/**
	 * Converts table rows back into levels: row type is operator index minus 1, and index-0 rows
	 * are skipped. Null-style rows store an empty value, and other rows are kept only with a
	 * value. A connector of 1 after a kept row moves later rows up one level; rows
	 * (op2,"x",conn1),(op3,"y",conn0) give level 0 [1,"x"] and level 1 [2,"y"].
	 */
	private void rebuildSelections(int selected) {
		if (selected >= 0) {
			if (filterGroups[selected] == null) {
				filterGroups[selected] = new FilterGroup();
			}
			else {
				filterGroups[selected].clearLevels();
			}
			int depth = 0;
			for (int i = 0; i < model.getRowCount(); i++) {
				int j = getCellValue(i, 0).getIndex() - 1;
				if (JdbcQueryFilter.isNullOperator(j)) {
					filterGroups[selected].addFilter(j, "", depth);
					if (getCellValue(i, 2).getIndex() == 1) {
						depth++;
					}
				}
				else if (j >= 0) {
					String s = model.getStringValue(i, 1);
					if (s != null) {
						filterGroups[selected].addFilter(j, s, depth);
						if (getCellValue(i, 2).getIndex() == 1) {
							depth++;
						}
					}
				}
			}
		}
	}

	// Checks a filter value; values starting with ':' must refer to a defined name.
	private boolean isValidValue(String value) {
		// Null or blank is valid, "?" must stand alone, and ":" may be followed by '?' or '!'
		// before the defined name; ":!Rate" checks "Rate".
		if (value == null) {
			return true;
		}
		value = value.trim();
		int len = value.length();
		if (len == 0) {
			return true;
		}
		char ch = value.charAt(0);
		switch (ch) {
		case '?':
			return len == 1;
		case ':':
			// A bare ":" fails, and so do ":?" and ":!" with nothing after them.
			if (len < 2) {
				return false;
			}
			value = value.substring(1);
			ch = value.charAt(0);
			if (ch == '?' || ch == '!') {
				if (len < 3) {
					return false;
				}
				value = value.substring(1);
			}
			return DefinedName.isValidName(
				getQueryControl().getJBook().getBook().getGroup(),
				value);
		}
		return true;
	}

	/**
	 * Adds one filter set for every combination of one level per column, with sets numbered by
	 * uniqueSets; an invalid value selects its column and throws a Throwable carrying the
	 * formatted message.
	 */
	private void applyFilters(QueryContext context) throws Throwable {
		// The visible table is only saved into filterGroups on selector changes, so it is
		// committed here first.
		rebuildSelections(selector.getSelectedIndex());
		context.removeFilters();
		int count = 0;
		for (int i = 0; i < filterGroups.length; i++) {
			if ((filterGroups[i] != null) && (filterGroups[i].levelCount() > 0)) {
				count++;
			}
		}
		FilterGroup[] groups = new FilterGroup[count];
		String[] names = new String[count];
		for (int i = 0, j = 0; i < filterGroups.length; i++) {
			if ((filterGroups[i] != null) && (filterGroups[i].levelCount() > 0)) {
				names[j] = (String) selector.getItemAt(i);
				groups[j++] = filterGroups[i];
			}
		}

		// With no groups, totalSets is 1 and no filter is added.
		int totalSets = 1;
		for (int i = 0; i < groups.length; i++) {
			totalSets *= groups[i].levelCount();
		}

		for (int j = 0; j < groups.length; j++) {
			QueryColumn qc = context.findQueryColumn(names[j]);

			FilterGroup group = groups[j];
			int uniqueSets = 0;
			int sets = 1;
			// Each level of column j fills `sets` consecutive set numbers, cycling until totalSets
			// is covered. For A with 2 levels and B with 3, totalSets is 6: A's levels cover sets
			// 0-2 and 3-5, B's cycle 0,1,2,0,1,2, pairing each A level with each B level once.
			for (int i = j + 1; i < groups.length; i++) {
				sets *= groups[i].levelCount();
			}

			while (uniqueSets < totalSets) {
				for (int qindex = 0; qindex < group.levelCount(); qindex++) {
					FilterList inner = group.getList(qindex);
					for (int k = 0; k < sets; k++) {
						for (int i = 0; i < inner.filterCount(); i++) {
							FilterItem item = inner.getFilter(i);
							if (!isValidValue(item.getValue())) {
								selector.setSelectedItem(names[j]);
								throw new Throwable(
									RscBase.format(
										getString(856),
										item.getValue()));
							}
							context.addFilter(qc,
								item.getType(),
								context.buildValue(qc.getTableName(), qc.getFieldName(), item.getValue()),
								uniqueSets,
								(short) -1);
						}
						uniqueSets++;
					}
				}
			}
		}
	}

	/**
	 * Falls back to a single placeholder entry when the column has no field values loaded yet.
	 */
	private String[] getColumnFields() {
		String s = getComboText(selector);
		JdbcQueryColumn col = getQueryContext().getColumn(s);
		String names[];
		if (col.getFieldCount() >= 1) {
			names = new String[col.getFieldCount()];
			for (int i = 0; i < col.getFieldCount(); i++) {
				names[i] = col.getField(i);
			}
		}
		else {
			names = new String[1];
			names[0] = defaultValue;
		}
		return names;
	}

	/**
	 * Unlike getColumnFields, this refreshes the column when it has no field values, so the result
	 * reflects the fetch.
	 */
	private String[] fetchColumnFields() {
		String s = getComboText(selector);
		JdbcQueryColumn col = getQueryContext().getColumn(s);
		if (col.getFieldCount() < 1) {
			col.refresh(100);
		}
		String[] names = new String[col.getFieldCount()];
		for (int i = 0; i < col.getFieldCount(); i++) {
			names[i] = col.getField(i);
		}
		return names;
	}

	// Filters of one column, grouped by level
	private static class FilterGroup extends Array {
		/**
		 * Only one level is appended per call, so level must be at most the current level count.
		 */
		public void addFilter(int type, String value, int level) {
			if (level >= getSize()) {
				add(new FilterList());
			}
			getList(level).addItem(type, value);
		}

		public FilterList getList(int i) {
			return (FilterList) getObject(i);
		}

		public int levelCount() {
			return getSize();
		}

		public void clearLevels() {
			clear();
		}
	}

	/**
	 * Filters of one level, kept in table order.
	 */
	private static class FilterList extends Array {
		public void addItem(int type, String value) {
			add(new FilterItem(type, value));
		}

		public int filterCount() {
			return getSize();
		}

		public FilterItem getFilter(int i) {
			return (FilterItem) getObject(i);
		}
	}

	/**
	 * Pairs a filter type (operator index minus 1) with its value text; both fields are final.
	 */
	private static class FilterItem extends Obj {
		private final int type;
		private final String value;

		FilterItem(int type, String value) {
			this.type = type;
			this.value = value;
		}

		public int getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}
}
