/*
 * Lists the query's parameters and, when the filter box is checked, the book's report parameters
 * as well, letting the user edit each query parameter's type, value and, for linked (ad hoc) rows,
 * its label. loadParameters rebuilds the rows from the query's parameter descriptors and keeps
 * earlier edits by taking a snapshot of the old rows first. tableChanged watches type edits and
 * asks for confirmation when the parameter is already in use. apply rewrites the query's parameter
 * collection from the rows while holding the host lock, and accept checks the page, applies it and
 * then either disables grouping or resets the query. queryParams, originalTypes, lastQuery and
 * listAll are shared between these steps.
 */
package com.f1j.swing.data;

import com.f1j.data.plugin.ParameterCollection;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.ParameterDescriptor;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Constants;
import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;

import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class ReportParameterPage extends QueryPanelBase implements TableModelListener
{
	private String[]			typeNames;
	private String[]			modeLabels;
	private ParameterTableModel	paramModel;
	private ParameterSectionPanel	paramGrid;
	private JCheckBox			filterCheck;
	private StringList			names = new StringList();
	private ParameterDescriptor[]	queryParams;
	private boolean				listAll = false;
	private DefaultTableCellRenderer renderer;
	private String[]			originalTypes = null;
	private boolean				readOnly = false;
	private String				emptyText;
	private String				lastQuery = null;

	ReportParameterPage(DataQueryDlg owner)
	{
		super(owner, 879);
	}

	/**
	 * The placeholder shown in unused mode and label cells is read from the settings once and then
	 * kept.
	 */
	private String getEmptyText()
	{
		if (emptyText == null)
			{
			emptyText = settings.getString(880);
			}
		return emptyText;
	}

	@Override
	public JComponent createCustomControl(ControlInfo info)
	{
		switch (info.id)
			{
			case 647:
				String[] columns = DialogBuilder.splitItems(getResourceString(858));

				modeLabels = DialogBuilder.splitItems(getResourceString(862));
				paramModel = new ParameterTableModel(columns);
				renderer = new DefaultTableCellRenderer()
					{
						@Override
						public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
						{
							// In columns 3 and 4 of a row that is not linked, the cell shows the
							// placeholder in inactive text color whatever its real content. Rows
							// for query parameters are drawn in bold.
							if (!isLinkedRow(row) && (((column == 3) || (column == 4))))
								{
								value = getEmptyText();
								setForeground(SystemColor.textInactiveText);
								}
							else
								{
								setForeground(SystemColor.controlText);
								}
							super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
							if (isQueryRow(row))
								{
								setFont(table.getFont().deriveFont(Font.BOLD));
								}
							return this;
						}
					};
				// Every cell uses the one renderer above. Only rows for query parameters can be
				// edited: type and value always, and the label column only when the row is linked
				// and the page is not read-only.
				paramGrid = new ParameterSectionPanel(paramModel, false, 2, 1, settings, getHost(), false)
				{
					@Override
					public TableCellRenderer getCellRenderer(int row, int column)
					{
						return renderer;
					}

					@Override
					public boolean isCellEditable(int row, int column)
					{
						if (isQueryRow(row))
							{
							switch (column)
								{
								case 1 :
									// fall through
								case 2 :
									return true;
								case 4 :
									return readOnly ? false : isLinkedRow(row);
								default :
									return false;
								}
							}
						else
							{
							return false;
							}
					}
				};
				// The type names come from the grid itself, so the names shown match
				// typeCodeForName and typeNameForCode.
				typeNames = paramGrid.getTypeNames();
				paramModel.addTableModelListener(this);
				paramGrid.setColumnEditor(EditableTable.createListEditor(typeNames, false, this), 1);
				paramGrid.setColumnEditor(EditableTable.createTextEditor(this), 2);
				paramGrid.setColumnEditor(EditableTable.createTextEditor(this), 4);
				paramGrid.setColumnItems(3, modeLabels, 0);
				paramGrid.setColumnItems(1, typeNames, 20);
				JScrollPane scrollPane = new JScrollPane(paramGrid);
				paramGrid.setScrollPane(scrollPane);
				paramGrid.refresh();
				return scrollPane;
			default :
				return super.createCustomControl(info);
			}
	}

	protected void init()
	{
		super.init();
		filterCheck = getCheckBox(776);
		filterCheck.setSelected(false);
	}

	/**
	 * Exact name match; gives -1 for a null list or no match.
	 */
	private int indexOfParam(ParameterDescriptor[] list, String s)
	{
		int i;
		if (list == null)
			return -1;
		for (i = 0; i < list.length; i++)
			{
			if (list[i].getName().equals(s))
				return i;
			}
		return -1;
	}

	/**
	 * Looks only at the first rows entries of the snapshot and compares column 0 through sameText;
	 * gives -1 when there is no snapshot.
	 */
	private static final int indexOfRow(String[][] grid, int rows, String s)
	{
		if ((grid == null) || (rows < 1))
			return -1;
		int i;
		for (i = 0; i < rows; i++)
			{
			if (sameText(s, grid[i][0]))
				return i;
			}
		return -1;
	}

	@Override
	protected void load()
		throws Throwable
	{
		loadParameters(filterCheck.isSelected());
	}

	private void loadParameters(boolean listAll)
	{
		String[][] grid;
		int i;
		Object[] row;

		this.listAll = listAll;
		grid = null;
		// The current rows are copied as strings before the model is cleared, so edits made before
		// a reload can be restored below.
		int rows = paramModel.getRowCount();
		if (rows > 0)
			{
			grid = new String[paramModel.getRowCount()][5];
			for (i = 0; i < paramModel.getRowCount(); i++)
				{
				grid[i][0] = paramModel.getStringValue(i, 0);
				grid[i][1] = paramModel.getStringValue(i, 1);
				grid[i][2] = paramModel.getStringValue(i, 2);
				grid[i][3] = paramModel.getStringValue(i, 3);
				grid[i][4] = paramModel.getStringValue(i, 4);
				}
			}
		paramModel.clear();
		lastQuery = getJdbcQuery().getQuery();
		if ((getJdbcQuery() != null) && (lastQuery != null) && (isEditable()))
			{
			queryParams = getQueryParams();
			}
		else
			{
			queryParams = new ParameterDescriptor[0];
			}
		names.clear();
		if (queryParams != null)
			{
			for (i = 0; i < queryParams.length; i++)
				{
				names.add(queryParams[i].getName());
				}
			}
		StringList list = new StringList(names.toArray2(), true, false, false);
		list.setUnique(false);
		// With listAll set, report parameters that are neither known to the owner dialog nor used
		// by the query are deleted from the book's collection. The rest, other than system
		// parameters, are added to the list after the query names.
		ParameterCollection pCol = ((BookImpl)getHost().getBook()).getReportParameterCollection();
		if (listAll)
			{
			ReportParameter[] reportParams = pCol.get();
			if (reportParams != null)
				{
				for (i = 0; i < reportParams.length; i++)
					{
					if (!pCol.isSystemParameter(reportParams[i]))
						{
						if (!getOwner().containsParameter(reportParams[i].getName()) && (-1 == names.indexOf(reportParams[i].getName())))
							{
							pCol.delete(reportParams[i].getName());
							}
						else
							{
							list.add(reportParams[i].getName());
							}
						}
					}
				}
			}
		int n = list.size();
		for (i = 0; i < n; i++)
			{
			row = new Object[5];
			String s = list.get(i);
			row[0] = s;
			int paramIndex = indexOfParam(queryParams, s);
			// The snapshot is used only for query parameters; rows that exist only as report
			// parameters are always read again from the collection.
			int snapshotRow = -1;
			if (paramIndex >= 0)
				{
				snapshotRow = indexOfRow(grid, rows, s);
				}
			ReportParameter reportParam = pCol.findParameter(s);		//Report Parameter

			// The type is taken from the snapshot first, then from the report parameter, then from
			// the query descriptor, with typeNames[0] as the default. For example, a query
			// parameter whose type the user changed keeps that change across a reload started by
			// the filter box.
			String type = typeNames[0];
			if (snapshotRow >= 0)
				{
				type = grid[snapshotRow][1];
				}
			else
				{
				if (reportParam != null)
					{
					try
						{
						type = paramGrid.typeNameForCode(reportParam.getType());
						}
					catch (F1Exception ex)
						{
						Obj.dumpDebugInfo(ex, "Exception getting Type from Report Parameter.");
						}
					}
				else
					{
					type = typeFor(s);
					}
				}
			row[1] = new CellValue(typeNames, type);
			// The value follows the same order, snapshot then report parameter, and ends as an
			// empty string otherwise.
			String value = "";
			if (snapshotRow >= 0)
				{
				value = grid[snapshotRow][2];
				}
			else
				{
				if (reportParam != null)
					{
					try
						{
						value = reportParam.getValue();
						}
					catch (F1Exception ex)
						{
						Obj.dumpDebugInfo(ex, "Exception getting Value from Report Parameter.");
						}
					}
				}
			row[2] = (value == null) ? "" : value;
			int hostManaged = 0;
			String modeName = "";
			// The ad hoc literal test comes first and gives the third mode label; plain ad hoc
			// gives the second. Any other row gets an empty mode and so is not linked.
			if (paramIndex >= 0)
				{
				if (queryParams[paramIndex].isAdHocLiteral())
					{
					hostManaged = 1;
					modeName = modeLabels[2];
					}
				else if (queryParams[paramIndex].isAdHoc())
					{
					hostManaged = 1;
					modeName = modeLabels[1];
					}
				}
			row[3] = modeName;
			// Only linked rows get a label: the one from the snapshot when it is not empty,
			// otherwise the descriptor's label or an empty string.
			String label = "";
			if (hostManaged != 0)
				{
				if (snapshotRow >= 0)
					{
					label = (grid[snapshotRow][4] == null) ? "" : grid[snapshotRow][4];
					}
				if (label == null || label.length() == 0)
					{
					label = defaultValueFor(s);
					}
				}
			row[4] = label;
			paramModel.addRow(row);
			}

		// The type shown in each row is recorded so tableChanged can tell a user edit from the
		// value loaded here.
		int numRows = paramModel.getRowCount();
		originalTypes = new String[numRows];
		for (i = 0; i < numRows; i++)
			{
			originalTypes[i] = paramModel.getStringValue(i, 1);
			}

		paramGrid.setColumnItems(0, list.toArray2(), 0, false);
		paramGrid.refresh();
	}

	private ParameterDescriptor findQueryParam(String name)
	{
		if (queryParams != null)
			{
			for (int j = 0; j < queryParams.length; j++)
				{
				if (queryParams[j].getName().equals(name))
					{
					return queryParams[j];
					}
				}
			return null;
			}
		return null;
	}

	private String typeFor(String name)
	{
		ParameterDescriptor desc = findQueryParam(name);
		return (desc == null) ?
			typeNames[0] :
			paramGrid.typeNameForCode(desc.getType());
	}

	private String defaultValueFor(String name)
	{
		ParameterDescriptor desc = findQueryParam(name);
		return (desc == null) ? "" : (desc.getLabel() == null) ? "" : desc.getLabel();
	}

	// when the type of a parameter in use is edited, the user is asked
	// whether to keep the new type
	@Override
	public void tableChanged(TableModelEvent e)               // implements TableModelListener
	{
		// Acts only on updates that name a row. The new type code is built as in apply, the type's
		// index plus eQueryParamBase, and is compared with the report parameter's stored type.
		// Query events are suppressed during the in-use check. If the user does not confirm (a
		// result other than 0), the cell and originalTypes go back to the old type; otherwise the
		// new type becomes the one recorded.
		if ((e.getType() == TableModelEvent.UPDATE) && (e.getLastRow() >= 0))
			{                       // if a cell got changed
			int n = e.getLastRow();
			String newTypeName = paramModel.getStringValue(n, 1);
			if (newTypeName != originalTypes[n])
				{              // type has been changed
				String name;
				int type = paramGrid.typeCodeForName(newTypeName) + Constants.eQueryParamBase;
				name = paramModel.getStringValue(n, 0);
				ReportParameter repParam = getJdbcQuery().getBook().getReportParameterCollection().findParameter(name);
				if (repParam != null)
					{
					try
						{
						short oldTypeCode = repParam.getType();
						if (oldTypeCode != type)
							{               // check to see if parameter is in use
							getJdbcQuery().setSuppressed(true);
							if (getHost().getBook().getDataSourceCollection().isParameterUsed(name))
								{         // yes, so do warn/confirm
								if (MessageBox.showConfirmDialog(this, getResourceString(881), getHost()
									.getApplicationName(), 0, 3) != 0)
									{
									paramModel.setValueAt(paramGrid.typeNameForCode(oldTypeCode), n, 1);
									originalTypes[n] = paramGrid.typeNameForCode(oldTypeCode);
									}
								else
									{
									originalTypes[n] = newTypeName;
									}
								}
							getJdbcQuery().setSuppressed(false);
							}
						}
					catch (Exception ex)
						{
						Obj.dumpDebugInfo(ex, "Exception getting type from Report Parameter");
						}
					}
				}
			}
	}

	/**
	 * True when the row's name matches one of the query's parameter descriptors; always false when
	 * there are none.
	 */
	private boolean isQueryRow(int n)
	{
		if (queryParams == null)
			{
			return false;
			}
		String name = paramModel.getStringValue(n, 0);
		for (int i = 0; i < queryParams.length; i++)
			{
			if (name.equals(queryParams[i].getName()))
				{
				return true;
				}
			}
		return false;
	}

	/**
	 * A row is linked when its mode column holds either of the two ad hoc mode labels.
	 */
	private boolean isLinkedRow(int n)
	{
		String mode = paramModel.getStringValue(n, 3);
		return (mode != null && (mode.equals(modeLabels[1]) || mode.equals(modeLabels[2])));
	}

	private ParameterDescriptor[] getQueryParams()
	{
		if ((getJdbcQuery() != null) && (getJdbcQuery().getQuery() != null) && (isEditable()))
			{
			// The owner's parameter list is used first. If it is null, the list comes from the
			// second query's collection when the query was modified; otherwise an empty vector is
			// installed on the JDBC query. An empty list gives null, which the callers treat as
			// having no query parameters.
			Vector list = getOwner().getParameters();
			if (list == null)
				{
				if (getOwner().isQueryModified())
					{
					list = getOwner().getQuery2().getParameterCollection().getVector();
					}
				else
					{
					list = new Vector();
					getJdbcQuery().setParameterList(list);
					}
				}
			if (list.size() < 1)
				return null;

			ParameterDescriptor[] params = new ParameterDescriptor[list.size()];
			for (int i = 0; i < params.length; i++)
				{
				params[i] = (ParameterDescriptor)list.elementAt(i);
				}
			return params;
			}
		return null;
	}
	// check given param list for any parameters no longer in use on this query
	// remove them if so

	private void removeStaleParams()
	{
		// Removes from the query's parameter collection every parameter whose name matches no
		// row's column 0; null entries are skipped.
		DatabaseQueryParamCollection pCol = getJdbcQuery().getParameterCollection();

		if (pCol == null)
			return;
		DatabaseQueryParameter[] plist = pCol.get();
		if (plist == null)
			return;

		int numRows = paramModel.getRowCount();
		// for each param list entry...
		for (int i = plist.length - 1; i >= 0; i--)
			{          // check given parameter list
			DatabaseQueryParameter p = plist[i];
			if (p == null)
				continue;
			boolean found = false;
			int j = 0;
			while (!found && (j < numRows))
				{         // check each row
				String name = paramModel.getStringValue(j, 0);
				found = ((name != null) && name.equals(p.getName()));
				j++;
				}
			if (!found)
				pCol.removeParameter(p.getName());
			}
	}

	@Override
	protected void apply()
		throws Throwable
	{
		// The host lock is held for the whole rewrite and released in the finally block, even when
		// a check below throws.
		getHost().getLock();
		String name = null;
		try
			{
			paramGrid.clear();
			// If the query text changed since the rows were loaded, they are rebuilt first so they
			// match the current query.
			if (lastQuery == null || !lastQuery.equals(getJdbcQuery().getQuery()))
				{
				load();
				}
			String s = getJdbcQuery().getQuery();
			getJdbcQuery().setQuery("", false);
			getJdbcQuery().setQuery(s, false);

			DatabaseQueryParamCollection pCol = getJdbcQuery().getParameterCollection();
			removeStaleParams();

			int numRows = paramModel.getRowCount();
			for (int row = 0 ; row < numRows; row++)
				{          // for each row
				// Only rows for query parameters are written back; rows that exist only as report
				// parameters are left out.
				if (isQueryRow(row))
					{
					String sData = paramModel.getStringValue(row, 2);
					name = paramModel.getStringValue(row, 0);
					String label = null;
					int flags = 37;
					// Linked rows add bit 8 to the base flags, and rows in the second ad hoc mode
					// (literal) also add 0x10.
					if (isLinkedRow(row))
						{            // linked, so add
						flags |= 8;
						if (modeLabels[2].equals(paramModel.getStringValue(row, 3)))
							{
							flags |= 0x10;
							}

						label = paramModel.getStringValue(row, 4);
						// A linked row needs a label and any other row needs a value; a missing
						// one brings this tab to the front and throws a message that names the
						// parameter.
						if (label == null)
							{
							getOwner().selectTab(this);
							throw new Throwable(RscBase.substitutePlaceholders(getResourceString(852), paramModel.getStringValue(row, 0)));
							}
						}
					else if (sData == null)
						{
						getOwner().selectTab(this);
						throw new Throwable(RscBase.substitutePlaceholders(getResourceString(851), paramModel
							.getStringValue(row, 0)));
						}
					((QueryParameterCollection)pCol).addParameter(
						-1,
						flags,
						paramGrid.typeCodeForName(paramModel.getStringValue(row, 1)) + Constants.eQueryParamBase,
						(sData == null) ? "" : sData,
						label,
						name,
						false);
					}
				} // for each row
			// Clearing the owner's list makes the next getQueryParams fall back to the query's own
			// parameters.
			getOwner().setParameters((Vector)null);
			}
		catch (F1Exception ex)
			{
			// Two known error codes become messages naming the row being processed when the
			// failure happened; name is still null if it came before the first query row. Other
			// codes are thrown on as they are.
			if (ex.getError() == 31)
				{
				throw new Throwable(RscBase.substitutePlaceholders(getResourceString(646), name));
				}
			else if (ex.getError() == 73)
				{
				throw new Throwable(RscBase.substitutePlaceholders(getResourceString(648), name));
				}
			throw ex;    // if we don't know about this one, just rethrow
			}
		finally
			{
			getHost().releaseLock();
			}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Checking or clearing the filter box reloads only when its state differs from the listing
		// now shown. The OK button is disabled on every action.
		if (e.getSource() == filterCheck)
			{
			if (filterCheck.isSelected() != listAll)
				{
				loadParameters(filterCheck.isSelected());
				}
			}
		settings.getOkButton().setEnabled(false);
		super.actionPerformed(e);
	}

	@Override
	protected boolean prepare()
	{
		boolean b = super.prepare();
		// A modified query makes the page read-only, which locks the label column in the grid.
		readOnly = getOwner().isQueryModified();
		return b;
	}

	@Override
	protected boolean accept()
	{
		try
			{
			// Any failure while checking or applying is shown to the user and the page is not
			// accepted; the base accept runs only when everything succeeded.
			if (validatePage())
				{
				apply();
				if (getOwner().isQueryModified())
					{
					getOwner().disableGroupingTab();
					}
				else
					{
					resetQuery();
					}
				}
			}
		catch (Throwable e)
			{
			showError(e);
			return false;
			}
		return super.accept();
	}
}
