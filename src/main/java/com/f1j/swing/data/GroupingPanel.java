package com.f1j.swing.data;

/**
 * Query dialog tab for the grouping columns.
 */
class GroupingPanel extends GroupingPage {
	/**
	 * Only passes the owning dialog on; GroupingPage does the work.
	 */
	GroupingPanel(DataQueryDlg owner) {
		super(owner);
	}
}
