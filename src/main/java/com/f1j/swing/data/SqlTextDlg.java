/*
 * Page with a plain SQL text editor for the owner's JDBC query. loadData fills the editor and
 * records the context's SQL, unless the owner switches to a pending tab instead. textChanged
 * compares the edited text with that record to show or hide the message tab. saveData stores the
 * text. When the text no longer matches the procedure call or query context, saveData clears the
 * context, catalog, schema, procedure and parameters.
 */
package com.f1j.swing.data;

import com.f1j.data.query.QueryContext;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;

import java.util.Vector;

class SqlTextDlg
	extends QueryPanelBase
{
	
	private TextControl sqlEditor;
	
	// set while the editor is being filled, so that text changes are ignored
	private boolean updating = false;
	
	// the query text when the page was loaded
	private String originalQuery = null;
	
	SqlTextDlg(DataQueryDlg ownerDlg) {
		super(ownerDlg, 878);
	}

	protected void initControls() {
		super.initControls();
		sqlEditor = getTextControl(775);
		sqlEditor.requestFocus();
		sqlEditor.selectAll();
	}
	
    protected void loadData() throws Throwable {
		// When the owner activates a pending tab, the editor and the recorded query are left as
		// they were.
		if (getOwner().activatePendingTab()) {
			return;
		}
		
		// The flag is raised around setText so textChanged ignores the change made by loading.
		updating = true;

		sqlEditor.setText(getJdbcQuery().getQuery());
		sqlEditor.requestFocus();
		sqlEditor.selectAll();
		
		try {
			originalQuery = getJdbcQuery().getQueryContext() == null? null : getJdbcQuery().getQueryContext().getSql();
		} catch (F1Exception e) {
			showError(e);
			originalQuery = null;
		}
		
		updating = false;
    }

	protected void saveData() throws Throwable {
		try {
			if (!getOwner().checkQueryParameters(fieldText(sqlEditor), sqlEditor)) {
				getOwner().resetProcedureDefaults();
			}

			getJdbcQuery().setQuery(fieldText(sqlEditor), getJdbcQuery().isQueryStoredProcedure());

			// if the query text no longer matches the query context, reset it
			if (getJdbcQuery().isQueryStoredProcedure() && (getJdbcQuery().getProcedureCall() == null || !getOwner().isProcedureCurrent()) ||
				!getJdbcQuery().isQueryStoredProcedure() && (getJdbcQuery().getQueryContext() == null || !sameText(getJdbcQuery().getQuery(), getJdbcQuery().getQueryContext().getSql()))) {

				getJdbcQuery().setQueryContext((QueryContext)null);
				getJdbcQuery().setCatalogName(null);
				getJdbcQuery().setSchemaName(null);
				getJdbcQuery().setProcedureName(null);
				getJdbcQuery().setProcedureCall(null);
				Vector prms = new Vector();
				getJdbcQuery().setParameters(prms);
				// The editor is refilled with the query as it was stored.
				sqlEditor.setText(getJdbcQuery().getQuery());

				getOwner().setParameters(prms);

			} else if (getJdbcQuery().isQueryStoredProcedure()) {
				// no changes
			} else {
				getOwner().setParameters(getJdbcQuery().getQueryContext().getParameters());
			}
		} catch (F1Exception e) {
			// F1Exception and runtime exceptions pass through unchanged. Any other Throwable is
			// wrapped with the editor so the error is reported against it.
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new ComponentException(sqlEditor, e);
		}
	}

	public boolean canLeave() {
		if (!getOwner().checkQueryParameters(fieldText(sqlEditor), sqlEditor)) {
			// Failing parameters set pending tab 2 and keep the page. A page that was accepted and
			// modified also pushes its current text as the query text.
			getOwner().setPendingTab(2);

			if (accepted && isModified()) {
				setQueryText(fieldText(sqlEditor));
			}
			return false;

		} else {
			getOwner().setPendingTab(0);
			
			return super.canLeave();
		}
	}
	
	protected boolean accept() {
		getOwner().setPendingTab(0);
		return super.accept();
	}
	
	protected boolean refresh() {
		setQueryText(fieldText(sqlEditor));
		return super.refresh();
	}
    
	// called after the editor's text changes
	protected void textChanged() {
		if (!updating) {
			getOwner().setQueryEnabled(false);
			// The message tab is shown when no original query was recorded, or when the edited
			// text differs from it.
			getOwner().setMessageTabVisible(originalQuery == null || !sameText(originalQuery,fieldText(sqlEditor)));
			super.textChanged();
		}
	}

}
