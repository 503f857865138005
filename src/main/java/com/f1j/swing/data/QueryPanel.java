package com.f1j.swing.data;

/**
 * Query dialog tab holding the visual query editor.
 */
class QueryPanel extends QueryDlg {
	QueryPanel(DataQueryDlg owner) {
		super(owner);
	}

	/**
	 * Once the dialog is open, a query without placed tables offers the add-table dialog.
	 */
	void setOpened(boolean opened) {
		setQueryEditable(opened);
	}

	/**
	 * Only refreshes the panel; keyboard focus is not moved here.
	 */
	void focusQuery() {
		refreshQueryPanel();
	}
}
