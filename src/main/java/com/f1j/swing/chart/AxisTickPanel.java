/*
 * Edits a category axis: tick and tick-label frequency, the crossing point as a whole number, and
 * the cross-between, reversed and cross-at-maximum flags. The cross-between box is enabled only
 * when the model allows it.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentException;
import com.calnodor.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * AxisTickPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class AxisTickPanel extends PropertyPanel {
	private JTextField tickFrequencyField;
	private JTextField tickLabelFrequencyField;
	private JTextField intersectionField;
	private JCheckBox crossBetweenCheck;
	private JCheckBox reversedCheck;
	private JCheckBox crossMaxCheck;

	AxisTickPanel(ChartDialogBase dialog) {
		super(dialog, 97);
	}

	protected void initControls() {
		super.initControls();

		reversedCheck = checkBox(54);
		crossBetweenCheck = checkBox(55);
		crossMaxCheck = checkBox(56);
		tickFrequencyField = textField(58);
		tickLabelFrequencyField = textField(60);
		intersectionField = textField(62);
	}

	protected void updateEnabledState() {
		crossBetweenCheck.setEnabled(model.canCrossBetween());
	}

	protected void loadSettings() throws Throwable {
		tickFrequencyField.setText(Integer.toString(model
				.getAxisScaleTickFrequency()));
		tickLabelFrequencyField.setText(Integer.toString(model
				.getAxisScaleTickLabelFrequency()));
		// The intersection is shown truncated to an int, so a model value of 2.7 appears as 2 and
		// is saved back as 2.
		intersectionField.setText(Integer.toString((int) model
				.getAxisScaleIntersection()));

		crossBetweenCheck.setSelected(model.isAxisScaleCrossBetween());
		reversedCheck.setSelected(model.isAxisScaleReversed());
		crossMaxCheck.setSelected(model.isAxisScaleCrossMax());
	}

	protected void saveSettings() throws Throwable {
		ComponentException ce = createInputException();

		// The three integers are parsed and stored in order. If one fails, the earlier ones are
		// already written, ce names the failing field, and the checkbox flags are not saved.
		try {
			ce.setError(tickFrequencyField, 50);
			model.setAxisScaleTickFrequency(parseInt(tickFrequencyField));

			ce.setError(tickLabelFrequencyField, 50);
			model.setAxisScaleTickLabelFrequency(parseInt(tickLabelFrequencyField));

			ce.setError(intersectionField, 50);
			// The intersection is always saved as manual, because this panel has no automatic
			// option.
			model.setAxisScaleIntersection(parseInt(intersectionField), false);
		} catch (F1Exception e) {
			throw ce;
		}

		model.setAxisScaleCrossBetween(crossBetweenCheck.isSelected());
		model.setAxisScaleReversed(reversedCheck.isSelected());
		model.setAxisScaleCrossMax(crossMaxCheck.isSelected());
	}
}
