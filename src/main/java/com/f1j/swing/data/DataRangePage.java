/*
 * Edits the dialog's data range through a DataRangeEditor. loadSettings hands the editor the
 * current range, the active sheet's data range collection and the range's query (or null for a new
 * range). saveSettings stores whatever commitRange returns back on the owning dialog, and control
 * events reach the editor first.
 */
package com.f1j.swing.data;

import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;

/**
 * Page for editing a data range name or address.
 */
public class DataRangePage extends DataRangePageBase {
	private DataRangeEditor rangeSelector;

	public DataRangePage(DataRangeDialog parent, boolean reportRange) {
		super(parent, 796, 837);
		
		rangeSelector = new DataRangeEditor(this, reportRange);
		
	}
	
	protected void initControls() {
		super.initControls();
		
		rangeSelector.initControls();
	}
	
	protected void loadSettings() throws Throwable {
		super.loadSettings();
		
		JBook book =
			getRangeDialog().getDialogBook();
		
		rangeSelector.loadRange(getDataRange(), book, book.getBook().getSheet(
				book.getSheet()).getDataRangeCollection(), getDataRange() != null ? getDataRange().getQuery()
				: null, true);
	}
	
	protected void saveSettings() throws Throwable {
		setDataRange(rangeSelector.commitRange());
	}
	
	public void actionPerformed(ActionEvent event) {
		// Only events the editor does not handle as a radio event fall through to the base page.
		if (!rangeSelector.handleRadioEvent(event))
			super.actionPerformed(event);
	}

	JTextField getRangeField() {
		return rangeSelector.getRangeField();
	}
	
}
