package com.f1j.swing.data;

/**
 * General tab of a source dialog: the source's name.
 */
class GeneralSourcePanel extends SourceNameDlg {
	/**
	 * Only passes the dialog on; SourceNameDlg does the work.
	 */
	GeneralSourcePanel(DataSourceDialog dlg) {
		super(dlg);
	}
}
