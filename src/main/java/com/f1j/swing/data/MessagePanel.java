package com.f1j.swing.data;

/**
 * Query dialog tab showing the SQL text sent to the database.
 */
class MessagePanel extends SqlTextDlg {
	/**
	 * Only passes the owning dialog on; SqlTextDlg does the work.
	 */
	MessagePanel(DataQueryDlg owner) {
		super(owner);
	}
}
