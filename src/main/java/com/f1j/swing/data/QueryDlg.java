/*
 * Page that holds a query editor panel for the owner's JDBC query. The first load that finds a
 * query context records its SQL and grouping columns, and isModified compares the panel's current
 * state with that record. readQueryText makes the panel apply its changes and sets the owner's
 * pending tab to 1 on failure or 0 on success. saveData and refresh use readQueryText to push the
 * text into the query and then apply grouping. accept asks the user to confirm when the owner
 * reports the query as unmodified.
 */
package com.f1j.swing.data;

import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import javax.swing.JComponent;

class QueryDlg
	extends QueryPanelBase
{
	
	private QueryEditorPanel queryPanel;
	
	// the query text and grouping columns when the page was first loaded,
	// used to tell whether they have been modified
	private String storedQuery = null;
	private String[] storedColumns = null;
	
	QueryDlg(DataQueryDlg ownerDlg) {
		super(ownerDlg, 874);
	}
	
	protected void initControls() {
		super.initControls();
		queryPanel.resetDivider();
	}
	
	public JComponent createCustomControl(ControlInfo ci) {
		switch (ci.controlId) {
		case 764:
			queryPanel = new QueryEditorPanel(getJBook(), getJdbcQuery());
			return queryPanel;
		default:
			return super.createCustomControl(ci);
		}
	}

    protected void loadData() throws Throwable {
		getOwner().setMessageTabVisible(false);
		// The record is made only once, so later loads keep the first snapshot and changes are
		// measured from it.
		if (storedQuery == null && getJdbcQuery().getQueryContext() != null) {
			storedQuery = getJdbcQuery().getQueryContext().getSql();
			storedColumns = getJdbcQuery().getQueryContext().getGroupingColumnNames();
		}
		
		// The modified flag must be set, because isModified returns false at once when it is
		// clear.
		setModified(true);
		
    	refreshQueryPanel();
    }
	
	void setQueryEditable(boolean b) {
		queryPanel.setPendingLayout(b);
	}
	
	void refreshQueryPanel() {
		queryPanel.showPendingTables();
	}

	protected void saveData() throws Throwable {
		String newQuery = readQueryText(true);
		if (newQuery == null) {
			return;
		}

		// When the new text's parameters do not check out, the owner's procedure defaults are
		// reset before the query is stored.
		if (!getOwner().checkQueryParameters(newQuery, (TextControl)null)) {
			getOwner().resetProcedureDefaults();
		}
		
		getJdbcQuery().setQuery(newQuery, false);
		
		// apply the grouping columns to the current query
		getJdbcQuery().getQueryContext().applyGrouping();
		
		getOwner().setParameters(getJdbcQuery().getQueryContext().getParameters());
	}
	
	public boolean canLeave() {
		// Sets the flag so the comparison in isModified runs when super.canLeave validates the
		// page.
		setModified(true);
		return super.canLeave();
	}
	
    protected boolean refresh() {
		try {
			String newQuery = readQueryText(false);
			if (newQuery == null) {
				return false;
			}

			setQueryText(newQuery);
			
			// apply the grouping columns to the current query
			getJdbcQuery().getQueryContext().applyGrouping();
		} catch (Throwable e) {
			showError(e);
			setQueryText(null);
		}
		return super.refresh();
    }
	
    // applies the query panel's changes and returns the query text, or
    // [null] if the changes could not be applied.
    String readQueryText(boolean activating) throws Throwable {
		if (!queryPanel.applyChanges(activating)) {
			getOwner().setPendingTab(1);
			return null;
		} else {
			getOwner().setPendingTab(0);
			return getJdbcQuery().getQueryContext().getSql();
		}
    }
    
    protected boolean accept() {
    	if (!getOwner().isQueryModified()) {
			// Shows message 876 when the owner has no rows and message 875 otherwise. Any answer
			// other than 0 keeps the page open.
			int baseForm = getOwner().hasNoRows()? 876 : 875;
			final int answer = MessageBox.showConfirmDialog(
				this, getString(baseForm),
				getJBook().getApplicationName(), 0, 3);
			if (0 != answer) {
				return false;
			} else {
				try {
					if (getOwner().hasNoRows()) {
						// With no rows, the panel's model replaces the query context and the text
						// is cleared. Otherwise the text is set to the context's SQL. An
						// F1Exception here is dropped and acceptance continues.
						getJdbcQuery().setQueryContext(queryPanel.getQueryModel());
					}
					setQueryText(getOwner().hasNoRows()? "" : getJdbcQuery().getQueryContext().getSql());
				} catch (F1Exception e) {
				}
			}
    	}
		getOwner().setPendingTab(0);
		
		if (!super.accept()) {
			return false;
		}
		
		setModified(true);
		
		getOwner().setMessageTabVisible(false);
		return true;
    }
    
    // determine if the query text, the query panel or the grouping columns
    // have changed since the page was loaded.
    public boolean isModified() {
    	// Without the modified flag or a query context, the page reports no change.
    	if (!super.isModified() || getJdbcQuery().getQueryContext() == null) {
    		return false;
    	}
    	
    	String newQuery = null;
    	try {
			if (!queryPanel.applyChanges(false)) {
				getOwner().setPendingTab(1);
			}
    		newQuery = getJdbcQuery().getQueryContext().getSql();
    	} catch (Throwable t) {
    		// report the error and treat the query as changed
    		showError(t);
    		return true;
    	}
    	
    	// The checks run in order: SQL text, the panel's own change check, then the grouping
    	// columns element by element. For example, stored a,b against new a,c returns true at
    	// index 1. The same array reference, or both null, returns false.
    	if (newQuery == null) {
    		return false;
    	} else if (!sameText(storedQuery, newQuery)) {
    		return true;
    	}

    	if (queryPanel.hasChanged(getJdbcQuery().getQueryContext())) {
    		return true;
    	}
    	
    	String[] newColumns = getJdbcQuery().getQueryContext().getGroupingColumnNames();
    	if (newColumns == storedColumns) {
    		return false;
    	} else if (newColumns == null || storedColumns == null) {
    		return true;
    	} else if (newColumns.length != storedColumns.length) {
    		return true;
    	}
    	for (int i = 0; i < newColumns.length; ++i) {
    		if (!newColumns[i].equals(storedColumns[i])) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
}
