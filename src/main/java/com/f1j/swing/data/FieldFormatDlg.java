/*
 * Lets the user enter a value for each procedure parameter of kind 1 or 2, shown as rows of a
 * four-column editable table, and stores those values as the parameters' aliases.
 * createCustomControl builds the table and its scroll pane when control 777 is requested. loadData
 * fills the rows from the call builder of the owner's procedure tab. saveData walks the same
 * parameters with the same filter, so the k-th listed parameter pairs with table row k. Each value
 * is checked against the parameter's SQL data type before it is stored, and the whole save runs
 * while the book's lock is held.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.DialogBuilder;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.NumberParser;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

class FieldFormatDlg extends QueryPanelBase {
	private ParameterTableModel table;
	private EditableTable tableView;
	private JScrollPane scrollPane;
	private String[] headers;
	
    /**
     * Set to true only while createCustomControl builds the table, and false again before the
     * scroll pane is returned.
     */
    private boolean building = false;
    
	FieldFormatDlg(DataQueryDlg ownerDlg) {
		super(ownerDlg, 882);
	}

	public JComponent createCustomControl(ControlInfo ci) {
    	switch (ci.controlId) {
    	case 777:
			building = true;
    		// One resource string is split into items, and those items become the table's column
    		// headers in split order.
    		headers = DialogBuilder.splitItems(getString(845));
			table = new ParameterTableModel(headers) {
				// Columns 0 to 2 hold the name, type name and remarks written by loadData and are
				// read-only. Column 3 holds the value that saveData reads.
				public boolean isCellEditable(int row, int col) {
					switch (col) {
					case 0: case 1: case 2:
						return false;
					case 3:
						// only the value column can be edited
						return true;
					default:
						return super.isCellEditable(row, col);
					}
				}
			};
			
			tableView = new EditableTable(table, true);
			tableView.applyLayout(EditableTable.layoutInfo(this), 3);

			scrollPane = new JScrollPane(tableView);
			tableView.setScrollPane(scrollPane);

			tableView.updateLayout();
			
			building = false;
			return scrollPane;
		default:
			return super.createCustomControl(ci);
		}
	}
	
	/**
	 * Returns the call builder of the owner's procedure tab, so this page reads and changes the
	 * same parameter objects that tab holds.
	 */
	private ProcedureCallBuilder getFormatList() {
		return getOwner().getProcedureTab().getCallBuilder();
	}
	
    protected void loadData() throws Throwable {
		ProcedureCallBuilder pm = getFormatList();
    	// Nothing is loaded when there is no call builder, or when the table control has not been
    	// created yet.
    	if (pm == null || table == null) {
    		return;
    	}
    	
    	table.removeAllRows();
    	// One array is refilled for each listed parameter and passed to appendRow.
    	Object[] vals = new Object[4];
    	StringList columns = new StringList();
    	StringList columnTypes = new StringList();
		for (int i = 0; i < pm.getParamCount(); ++i) {
			ProcedureParameter param = pm.getParam(i);
			int paramKind = param.getColumnType();

			// only parameters of kind 1 or 2 are listed
			if (paramKind != 1 && paramKind != 2) {
				continue;
			}

			vals[0] = param.getName();
			vals[1] = param.getTypeName();
			vals[2] = param.getRemarks();
			// A null remark or alias is shown as an empty string. A parameter with no alias
			// therefore gets an empty value cell, which saveData rejects until it is filled in.
			if (vals[2] == null) vals[2] = "";
			vals[3] = param.getAlias();
			if (vals[3] == null) vals[3] = "";

			table.appendRow(vals);
			columns.add(param.getName());
			columnTypes.add(param.getTypeName());
		}
		// Sizes the name and type columns to fit the collected texts, then recomputes the table
		// layout.
		tableView.fitColumn(0, columns.toStringArray(), 0, false);
		tableView.fitColumn(1, columnTypes.toStringArray(), 0);
		tableView.updateLayout();
    }
    
	// checks that [fmt] can be read as a value of the given SQL data type
	private void validateFormat(String fmt, int dataType, String name) throws Throwable {
		// Integer types must parse completely as an integer. Decimal types must parse as a number
		// using the group's separators. Date and time types must be a date/time string, or else a
		// number accepted by DateTime.isValidDate. Any failure throws a Throwable whose message is
		// resource 853 with the parameter name substituted. Other SQL types are not checked.
		NumberParser np = getJBook().getBook().getGroup().getStringParser(fmt);
		switch (dataType) {
		case java.sql.Types.BIT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
			// isAtEnd rejects trailing text. For example, "12abc" yields an integer but fails this
			// check.
			if (!np.parseInteger() || !np.isAtEnd()) {
				throw new Throwable(RscBase.substitutePlaceholders(getString(853),name));
			}
			break;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
    		if (!np.parseNumber(getJBook().getBook().getGroup().getBasicLocaleInfo().m_ctThousandsSeparator, getJBook().getBook().getGroup().m_ctDecimalSeparator) || !np.isAtEnd()) {
				throw new Throwable(RscBase.substitutePlaceholders(getString(853),name));
			}
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			{
    		DateTime dt = new DateTime();
    		if (!dt.stringToDateTime(getJBook().getBook().getGroup(), np, null)) {
    			// not a date/time string, so accept a number that is a valid date
    			NumberParser np2 = getJBook().getBook().getGroup().getStringParser(fmt);
    			try {
				if (!np2.parseNumber(getJBook().getBook().getGroup().getBasicLocaleInfo().m_ctThousandsSeparator, getJBook().getBook().getGroup().getBasicLocaleInfo().m_ctDecimalSeparator)
					|| !np2.isAtEnd()
					|| !DateTime.isValidDate(np2.value)) { 
					throw new Throwable(RscBase.substitutePlaceholders(getString(853),name));
				}
    			} finally {
    			getJBook().getBook().getGroup().release(np2);
    			}
    			// Leaves the switch once the text has passed as a number, so dateTimeToNumber runs
    			// only for recognised date/time strings.
    			break;
    		}
    		if (!dt.dateTimeToNumber()) {
    			throw new Throwable(RscBase.substitutePlaceholders(getString(853),name));
    		}
			}
			break;
		default:
			break;
		}
	}
    
    // stores the values entered in the table as the parameters' aliases.
	protected void saveData() throws Throwable {
		// The lock is taken before any change and released in the finally block, on success and on
		// error.
		getJBook().getLock();
		try {
			// Ends any cell edit in progress so that getCellText returns what the user typed.
			tableView.stopEditing();
			
			// reset the query so that its parameters are recreated
			String currentQuery = getJdbcQuery().getQuery();
			getJdbcQuery().setQuery("", true);
			getJdbcQuery().setQuery(currentQuery, true);

			ProcedureCallBuilder pm = getFormatList();
			if (pm != null) {
				// fmtIx advances only for listed parameters, which matches loadData's filter. For
				// example, with kinds 3, 1, 2, parameter 1 reads row 0 and parameter 2 reads row
				// 1.
				int fmtIx = -1;
				for (int i = 0; i < pm.getParamCount(); ++i) {
					ProcedureParameter param = pm.getParam(i);
					int paramKind = param.getColumnType();

					// only parameters of kind 1 or 2 have a table row
					if (paramKind != 1 && paramKind != 2) {
						continue;
					} else {
						++fmtIx;
					}

					// A blank or whitespace-only cell counts as missing and throws resource 851's
					// message with the parameter name. Aliases already set for earlier parameters
					// in the loop keep their new values.
					String fmt = table.getCellText(fmtIx, 3);
					if (fmt != null) {
						fmt = fmt.trim();
						if (fmt.length() < 1) {
							fmt = null;
						}
					}

					if (fmt == null) {
						throw new Throwable(RscBase.substitutePlaceholders(getString(851),param.getName()));
					}
					validateFormat(fmt, param.getDataType(), param.getName());

					param.setAlias(fmt);
				}
				
				// Parameters are bound to the query only after every listed parameter has passed
				// validation and received its alias.
				pm.bindParameters(getJdbcQuery());
			}
			
		} catch (Throwable t) {
			// select this page so the error can be corrected
			((DataQueryDlg)owner).selectPage(this);
			// The error is rethrown after the page is selected, so the caller still sees that the
			// save failed.
			throw t;
		} finally {
			getJBook().releaseLock();
		}
	}

    protected boolean refresh() {
    	try {
    		// When the page is modified, it saves and resets the query. A Throwable from either
    		// step is dropped, and the base refresh still runs.
    		if (isModified()) {
    			saveData();
    			resetQuery();
    		}
    	} catch (Throwable t) {
    	}
    	return super.refresh();
    }

}
