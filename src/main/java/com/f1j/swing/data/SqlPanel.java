package com.f1j.swing.data;

/**
 * Query dialog tab for the parameters of an SQL query.
 */
class SqlPanel extends ReportParameterPage {
	/**
	 * Only passes the owning dialog on; ReportParameterPage does the work.
	 */
	SqlPanel(DataQueryDlg owner) {
		super(owner);
	}
}
