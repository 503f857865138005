package com.f1j.swing.data;

/**
 * Query dialog tab for the type and name of each result column.
 */
class FilterPanel extends FieldMappingPage2 {
	/**
	 * Only passes the owning dialog on; FieldMappingPage2 does the work.
	 */
	FilterPanel(DataQueryDlg owner) {
		super(owner);
	}
}
