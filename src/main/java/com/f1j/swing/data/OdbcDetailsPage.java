package com.f1j.swing.data;

/**
 * Details page of an ODBC source: the source's name.
 */
class OdbcDetailsPage extends SourceNameDlg {
	/**
	 * Only passes the source dialog on; SourceNameDlg does the work.
	 */
	OdbcDetailsPage(OdbcSource dlg) {
		super(dlg);
	}
}
