/*
 * Edits the four print margins and the two centering flags. Margins are shown in the unit held by
 * currentUnit, which starts from the converter's stored metric, and changing the unit combo
 * rewrites each field's text in the new unit. On save, every field is converted and range-checked,
 * and the chosen unit is stored back in the converter.
 */
package com.f1j.swing.chart;

import com.f1j.stdgui.tools.UnitConverter;
import com.f1j.swing.tools.ComponentException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * PageMarginsPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class PageMarginsPanel extends PropertyPanel {
	private JTextField topMarginField;
	private JTextField bottomMarginField;
	private JTextField leftMarginField;
	private JTextField rightMarginField;
	private JComboBox unitComboBox;
	private JCheckBox horizontalCenterCheckBox;
	private JCheckBox verticalCenterCheckBox;
	private UnitConverter unitConverter;
	/**
	 * The unit of the text now in the margin fields. The combo index is this value minus 1.
	 */
	private short currentUnit;

	PageMarginsPanel(ChartDialogBase dialog) {
		super(dialog, 108);
		unitConverter = new UnitConverter(dialog.getEnvironment());
	}

	protected void initControls() {
		super.initControls();

		topMarginField = textField(84);
		bottomMarginField = textField(82);
		leftMarginField = textField(86);
		rightMarginField = textField(85);
		unitComboBox = comboBox(106);
		horizontalCenterCheckBox = checkBox(102);
		verticalCenterCheckBox = checkBox(103);

		controls.fillComboBox(unitComboBox, 94);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == unitComboBox) {
			// For example, index 0 gives unit 1. The fields are reformatted from currentUnit
			// before it is updated; doing it the other way round would convert from the new unit
			// to itself and leave the numbers unchanged while the unit changes.
			short newUnit = (short) (unitComboBox.getSelectedIndex() + 1);

			topMarginField.setText(unitConverter.reformat(topMarginField
					.getText(), currentUnit, newUnit));
			bottomMarginField.setText(unitConverter.reformat(bottomMarginField
					.getText(), currentUnit, newUnit));
			leftMarginField.setText(unitConverter.reformat(leftMarginField
					.getText(), currentUnit, newUnit));
			rightMarginField.setText(unitConverter.reformat(rightMarginField
					.getText(), currentUnit, newUnit));

			currentUnit = newUnit;
		}

		super.actionPerformed(e);
	}

	protected JComponent getFocusComponent() {
		return topMarginField;
	}

	protected void loadSettings() throws Throwable {
		// currentUnit is set before the combo is selected, so if the selection fires
		// actionPerformed the old and new units match and the text stays as formatted.
		currentUnit = unitConverter.getMetric();

		// Each value is formatted with currentUnit and unit 2, the same pair readMargin passes to
		// parseAndConvert.
		topMarginField.setText(unitConverter.format(model.getPrintTopMargin(),
				currentUnit, (short) 2));
		bottomMarginField.setText(unitConverter.format(model
				.getPrintBottomMargin(), currentUnit, (short) 2));
		leftMarginField.setText(unitConverter.format(model.getPrintLeftMargin(),
				currentUnit, (short) 2));
		rightMarginField.setText(unitConverter.format(model.getPrintRightMargin(),
				currentUnit, (short) 2));
		unitComboBox.setSelectedIndex(currentUnit - 1);
		horizontalCenterCheckBox.setSelected(model.isPrintHCenter());
		verticalCenterCheckBox.setSelected(model.isPrintVCenter());
	}

	private double readMargin(JTextField field) throws ComponentException {
		// A field is rejected when its text does not parse or the converted value lies outside 0
		// to 48 inclusive: 48 passes and 48.01 does not. convertedValue is converter state, read
		// right after each parse.
		if (!unitConverter.parseAndConvert(field.getText(), currentUnit,
				(short) 2)
				|| unitConverter.convertedValue < 0
				|| unitConverter.convertedValue > 48) {
			invalidInput((JComponent) field);
		}

		return unitConverter.convertedValue;
	}

	protected void saveSettings() throws Throwable {
		// Read and convert all margins before storing them.
		double top = readMargin(topMarginField);
		double bottom = readMargin(bottomMarginField);
		double left = readMargin(leftMarginField);
		double right = readMargin(rightMarginField);

		model.setPrintTopMargin(top);
		model.setPrintBottomMargin(bottom);
		model.setPrintLeftMargin(left);
		model.setPrintRightMargin(right);
		model.setPrintHCenter(horizontalCenterCheckBox.isSelected());
		model.setPrintVCenter(verticalCenterCheckBox.isSelected());

		// Stores the chosen unit so the next loadSettings shows the margins in it.
		unitConverter.setMetric(currentUnit);
	}
}
