package com.f1j.swing.data;

/**
 * Query dialog tab listing the columns a stored procedure call returns.
 */
class ProcedureResultPanel extends ColumnListPage {
	/**
	 * Only passes the owning dialog on; ColumnListPage does the work.
	 */
	ProcedureResultPanel(DataQueryDlg owner) {
		super(owner);
	}
}
