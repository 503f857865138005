package com.f1j.swing.ss;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.tools.TextControl;

import javax.swing.JComponent;

// *****************************************************************************
/**
 * Property tab page for data validation rules.
 */
class ValidationPage extends FormatTab
{
	// variables ---------------------------------------------------------
	private TextControl ruleControl;
	private TextControl textControl;
	
	
	ValidationPage(SheetDialog dialog)
	{
		super(dialog, 639);
	}
	
	/** initializes textControl and ruleControl **/
	protected void initControls()
	{
		super.initControls();
		ruleControl = createTextControl(549);
		textControl = createTextControl(73);
	}
	
	/** Returns the text area of ruleControl. */
	protected JComponent getMainComponent()
	{
		return ruleControl.getTextArea();
	}
	
	/** reads validation rule and message from CellFormat. */
	protected void load() throws Throwable
	{
		CellFormat cf = getCellFormat();
		ruleControl.setText(cf.getValidationRule());
		textControl.setText(cf.getValidationText());
	}
	
	/** copies validation rule and message into format. */
	protected void store() throws Throwable
	{
		// The rule is given the book and the active cell, so relative references resolve against
		// that cell. The message is stored as typed.
		CellFormat cf = getCellFormat();
		cf
			.setValidationRule(super.bookModel.getBook(), ruleControl.getText(),
				super.bookModel.getActiveRow(), super.bookModel.getActiveCol());
		cf.setValidationText(textControl.getText());
	}
}
// *** End of class ValidationPage **********************************************
