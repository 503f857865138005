/*
 * Shows the locked and hidden flags of the cell format as two check boxes, and writes them back on
 * store.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.CellFormat;

import javax.swing.JCheckBox;

// *****************************************************************************
/**
 * Property tab page for protection attributes
 */
class ProtectionPage extends FormatTab
{
	// variables --------------------------------------------------------
	private JCheckBox lockedBox;
	private JCheckBox hiddenBox;
	
	
	ProtectionPage(SheetDialog dialog)
	{
		super(dialog, 636);
	}
	
	protected void initControls()
	{
		super.initControls();
		lockedBox = createCheckBox(534);
		hiddenBox = createCheckBox(535);
	}
	
	protected void load() throws Throwable
	{
		CellFormat cf = getCellFormat();
		lockedBox.setSelected(cf.isLocked());
		hiddenBox.setSelected(cf.isHidden());
	}
	
	protected void store() throws Throwable
	{
		CellFormat cf = getCellFormat();
		// Both flags are always written back, whether or not the user changed them.
		cf.setLocked(lockedBox.isSelected());
		cf.setHidden(hiddenBox.isSelected());
	}
}
// *** End of class ProtectionPage **********************************************
