/*
 * Shows, read-only, the parameters of the procedure built on the owner dialog's procedure tab that
 * hand values back: out, in/out, return value and result columns. createCustomControl creates the
 * table model and grid, and load clears and refills them, so the control has to exist before load
 * runs. Input parameters and parameters of unknown kind are never listed.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.StringList;

import java.sql.DatabaseMetaData;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

class ColumnListPage extends QueryPanelBase
{
	private ParameterTableModel	table;
	private EditableTable		grid;
	private JScrollPane			scrollPane;

	ColumnListPage(DataQueryDlg owner)
	{
		super(owner, 883);
	}

	@Override
	public JComponent createCustomControl(ControlInfo info)
	{
		switch (info.id)
			{
			// Control 777 gets a parameter table whose column headers are the items of a resource
			// string, shown in an EditableTable inside a scroll pane; the pane is the control
			// handed back to the dialog.
			case 777:
				table = new ParameterTableModel(DialogBuilder.splitItems(getResourceString(847)))
				{
					@Override
					public boolean isCellEditable(int row, int col)
					{
						// Columns 0 to 2 hold the name, type and remarks set by load, so they are
						// locked; any later column keeps the base model's rule.
						switch (col)
							{
							case 0 :
								// fall through
							case 1 :
								// fall through
							case 2 :
								return false;
							default :
								return super.isCellEditable(row, col);
							}
					}
				};

				grid = new EditableTable(table, true);
				scrollPane = new JScrollPane(grid);
				grid.setScrollPane(scrollPane);
				grid.refresh();
				return scrollPane;
			default :
				return super.createCustomControl(info);
			}
	}

	/**
	 * Comes back null when the procedure tab has no builder yet, and load then leaves the table
	 * empty.
	 */
	private ProcedureCallBuilder getBuilder()
	{
		return getOwner().getProcedureTab().getBuilder();
	}

	@Override
	protected void load()
	{
		Object[] row;
		StringList nameList;
		StringList typeList;
		int i;
		ProcedureCallBuilder builder = getBuilder();

		// Clearing comes first, so a null builder still leaves no rows from an earlier load.
		table.clear();
		if (builder != null)
			{
			row = new Object[3];
			nameList = new StringList();
			typeList = new StringList();
			for (i = 0; i < builder.getParamCount(); i++)
				{
				ProcedureParameter p = builder.getParam(i);

				// only columns that the procedure returns
				if ((p.getColumnType() == DatabaseMetaData.procedureColumnOut) || (p.getColumnType() == DatabaseMetaData.procedureColumnInOut)
						|| (p.getColumnType() == DatabaseMetaData.procedureColumnReturn) || (p.getColumnType() == DatabaseMetaData.procedureColumnResult))
					{
					// Only the four column kinds tested above reach here, so the row count can be
					// lower than getParamCount.
					row[0] = p.getName();
					row[1] = p.getTypeName();
					row[2] = p.getRemarks();
					// Null remarks are shown as an empty cell rather than null.
					if (row[2] == null)
						{
						row[2] = "";
						}
					table.addRow(row);
					nameList.add(p.getName());
					typeList.add(p.getTypeName());
					}
				}
			// The name and type columns get the listed names and types as their item lists.
			grid.setColumnItems(0, nameList.toArray2(), 0, false);
			grid.setColumnItems(1, typeList.toArray2(), 0);
			grid.refresh();
			}
	}
}
