/*
 * Edits the no-color print flag and print size. The size option index is the model's size minus
 * one, so size 1 selects option 0, and saving option 0 stores size 1.
 */
package com.f1j.swing.chart;

import javax.swing.JCheckBox;

/**
 * PrintOptionsPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class PrintOptionsPanel extends PropertyPanel {
	private JCheckBox noColorCheckBox;

	PrintOptionsPanel(ChartDialogBase dialog) {
		super(dialog, 116);
	}

	protected void initControls() {
		super.initControls();

		noColorCheckBox = checkBox(142);
	}

	protected void loadSettings() throws Throwable {
		noColorCheckBox.setSelected(model.isPrintNoColor());
		controls.selectOption(143, model.getPrintSize() - 1);
	}

	protected void saveSettings() throws Throwable {
		model.setPrintNoColor(noColorCheckBox.isSelected());
		model.setPrintSize((short) (controls.getSelectedOption(143) + 1));
	}
}
