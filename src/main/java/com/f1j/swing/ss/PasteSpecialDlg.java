/*
 * Lets the user pick what to paste: values, formats, formulas, or all three. On OK it passes the
 * choice as a bit mask to the book's paste-special command inside an undo transaction. OK starts
 * disabled and is enabled only while at least one box is checked.
 */
package com.f1j.swing.ss;

import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

public class PasteSpecialDlg extends Dialog {
	private JCheckBox valueBox;
	private JCheckBox formatBox;
	private JCheckBox formulaBox;
	private JCheckBox allBox;

	public PasteSpecialDlg(JBook book) {
		super(book, true, 593);
	}

	protected void createControls() {
		super.createControls();
		valueBox   = createCheckBox(423);
		formatBox  = createCheckBox(424);
		formulaBox = createCheckBox(425);
		allBox     = createCheckBox(426);
	}

	/**
	 * The clicked box has already toggled, so checking "all" copies its state to the other three.
	 * Checking values also checks formats, and "all" is set only when the other three were all
	 * checked.
	 */
	public void actionPerformed(ActionEvent event) {
		Object o = event.getSource();
		if (o instanceof JCheckBox) {
			boolean oldValue = allBox.isSelected();
			boolean oldFormat = formatBox.isSelected();
			boolean oldFormula = formulaBox.isSelected();
			boolean oldNumber = valueBox.isSelected();
			if (o == allBox) {
				valueBox.setSelected(oldValue);
				formatBox.setSelected(oldValue);
				formulaBox.setSelected(oldValue);
			} else {
				if (o == valueBox && oldNumber) {
					formatBox.setSelected(true);
				}
				allBox.setSelected(oldNumber && oldFormat && oldFormula);
			}
			oldValue = allBox.isSelected();
			oldFormat = formatBox.isSelected();
			oldFormula = formulaBox.isSelected();
			oldNumber = valueBox.isSelected();
			okButton.setEnabled(oldValue || oldFormat || oldFormula || oldNumber);
		} else {
			super.actionPerformed(event);
		}
	}

	protected void loadValues() {
		okButton.setEnabled(false);
	}

	protected void applyValues() throws Throwable {
		addUndoEdit(createTransaction(37748745));
		short type = 0;
		type |= valueBox.isSelected()? 1 : 0;
		type |= formatBox.isSelected()? 2 : 0;
		type |= formulaBox.isSelected()? 4 : 0;
		// Values, formats and formulas add bits 1, 2 and 4, and "all" sets all three at once as 7.
		int validation = allBox.isSelected()? 7 : 0;
		book.editPasteSpecial((short)(type|validation));
	}
}
