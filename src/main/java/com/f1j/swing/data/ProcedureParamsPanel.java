package com.f1j.swing.data;

/**
 * Query dialog tab for the parameter values of a stored procedure call.
 */
class ProcedureParamsPanel extends FieldFormatDlg {
	/**
	 * Only passes the owning dialog on; FieldFormatDlg does the work.
	 */
	ProcedureParamsPanel(DataQueryDlg owner) {
		super(owner);
	}
}
