package com.f1j.swing.data;

/**
 * First page of the text import: header line, start row and line limit.
 */
class FormatPage extends TextOptionsPage {
	/**
	 * Only passes the wizard on; TextOptionsPage does the work.
	 */
	FormatPage(ImportWizard wizard) {
		super(wizard);
	}
}
