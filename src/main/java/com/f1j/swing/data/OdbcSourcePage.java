package com.f1j.swing.data;

/**
 * Connection page of an ODBC source: data source name, user and password.
 */
class OdbcSourcePage extends JdbcDlg {
	/**
	 * Only passes the source dialog on; JdbcDlg does the work.
	 */
	OdbcSourcePage(OdbcSource dlg) {
		super(dlg);
	}
}
