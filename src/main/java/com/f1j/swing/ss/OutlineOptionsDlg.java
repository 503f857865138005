/*
 * Shows two check boxes for whether row and column outline summaries come before their detail. It
 * loads both from the book model and writes both back on OK.
 */
package com.f1j.swing.ss;

import com.f1j.swing.JBook;

import javax.swing.JCheckBox;

public class OutlineOptionsDlg extends Dialog {
	private JCheckBox rowSummaryBox;
	private JCheckBox colSummaryBox;

	public OutlineOptionsDlg(JBook book) {
		super(book, true, 590);
	}

	protected void createControls() {
		super.createControls();
		rowSummaryBox   = createCheckBox(415);
		colSummaryBox   = createCheckBox(416);
	}

	protected void loadValues() {
		rowSummaryBox.setSelected(bookModel.isRowSummaryBeforeDetail());
		colSummaryBox.setSelected(bookModel.isColSummaryBeforeDetail());
	}

	protected void applyValues() throws Throwable {
		bookModel.setRowSummaryBeforeDetail(rowSummaryBox.isSelected());
		bookModel.setColSummaryBeforeDetail(colSummaryBox.isSelected());
	}
}
