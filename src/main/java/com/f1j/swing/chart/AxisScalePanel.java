/*
 * Edits a numeric axis scale: minimum, maximum, major and minor units, intersection, and the
 * automatic, logarithmic, reversed and cross-at-maximum flags. Values are shown with
 * Double.toString and read back with parseDouble. Each automatic checkbox disables its own field
 * through updateEnabledState, which runs on every action. saveSettings writes the flags first,
 * then the manual values, then reloads the four scale fields from the model.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * AxisScalePanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class AxisScalePanel extends PropertyPanel {
	private LabelControl labelControl;
	private JTextField minimumField;
	private JTextField maximumField;
	private JTextField majorUnitField;
	private JTextField minorUnitField;
	private JTextField intersectionField;
	private JCheckBox autoMinimumCheck;
	private JCheckBox autoMaximumCheck;
	private JCheckBox autoMajorUnitCheck;
	private JCheckBox autoMinorUnitCheck;
	private JCheckBox automaticIntersectionCheck;
	private JCheckBox logarithmicCheck;
	private JCheckBox reversedCheck;
	private JCheckBox crossMaxCheck;

	AxisScalePanel(ChartDialogBase dialog) {
		super(dialog, 125);
	}

	protected void initControls() {
		super.initControls();

		labelControl = label(61);
		minimumField = textField(229);
		maximumField = textField(230);
		majorUnitField = textField(231);
		minorUnitField = textField(232);
		intersectionField = textField(62);
		autoMinimumCheck = checkBox(224);
		autoMaximumCheck = checkBox(225);
		autoMajorUnitCheck = checkBox(226);
		autoMinorUnitCheck = checkBox(227);
		automaticIntersectionCheck = checkBox(185);
		logarithmicCheck = checkBox(223);
		reversedCheck = checkBox(54);
		crossMaxCheck = checkBox(56);
	}

	public void actionPerformed(ActionEvent e) {
		updateEnabledState();

		super.actionPerformed(e);
	}

	/**
	 * Each auto box disables only its own field. The intersection label and field are switched
	 * together.
	 */
	protected void updateEnabledState() {
		minimumField.setEnabled(!autoMinimumCheck.isSelected());
		maximumField.setEnabled(!autoMaximumCheck.isSelected());
		majorUnitField.setEnabled(!autoMajorUnitCheck.isSelected());
		minorUnitField.setEnabled(!autoMinorUnitCheck.isSelected());
		ComponentBase.enableLabeled(labelControl, intersectionField, !automaticIntersectionCheck
				.isSelected());
	}

	protected void loadSettings() throws Throwable {
		loadScaleValues();

		intersectionField
				.setText(Double.toString(model.getAxisScaleIntersection()));

		autoMinimumCheck.setSelected(model.isAxisScaleAutoMinimum());
		autoMaximumCheck.setSelected(model.isAxisScaleAutoMaximum());
		autoMajorUnitCheck.setSelected(model.isAxisScaleAutoMajorUnit());
		autoMinorUnitCheck.setSelected(model.isAxisScaleAutoMinorUnit());
		automaticIntersectionCheck
				.setSelected(model.isAxisScaleAutomaticIntersection());
		logarithmicCheck.setSelected(model.isAxisScaleLogarithmic());
		reversedCheck.setSelected(model.isAxisScaleReversed());
		crossMaxCheck.setSelected(model.isAxisScaleCrossMax());
	}

	protected void saveSettings() throws Throwable {
		boolean automaticMinimum = autoMinimumCheck.isSelected();
		boolean automaticMaximum = autoMaximumCheck.isSelected();
		boolean automaticMajorUnit = autoMajorUnitCheck.isSelected();
		boolean automaticMinorUnit = autoMinorUnitCheck.isSelected();
		boolean logarithmic = logarithmicCheck.isSelected();
		boolean automaticIntersection = automaticIntersectionCheck
				.isSelected();

		// The mode flags are written before any text is parsed, so they are kept even when a later
		// field fails and ce is thrown.
		model.setAxisScaleLogarithmic(logarithmic);
		model.setAxisScaleAutoMinimum(automaticMinimum);
		model.setAxisScaleAutoMaximum(automaticMaximum);
		model.setAxisScaleAutoMajorUnit(automaticMajorUnit);
		model.setAxisScaleAutoMinorUnit(automaticMinorUnit);

		ComponentException ce = createInputException();

		try {
			// The range is sent when at least one bound is manual. For example, with auto minimum
			// off, auto maximum on and minimum text 5, it sends (5.0, +infinity).
			if (!automaticMinimum || !automaticMaximum) {
				// Errors for either bound are reported against minimumField, with a different
				// message when the scale is logarithmic.
				ce.setError(minimumField, logarithmic ? 60
						: 59);

				// An automatic bound is passed as an infinite value.
				double minValue = automaticMinimum ? Double.NEGATIVE_INFINITY
						: parseDouble(minimumField);

				double maxValue = automaticMaximum ? Double.POSITIVE_INFINITY
						: parseDouble(maximumField);

				model.setAxisScaleValueRange(minValue, maxValue);
			}

			if (!automaticMajorUnit) {
				ce.setError(majorUnitField, logarithmic ? 58
						: 57);
				model.setAxisScaleMajorUnit(parseDouble(majorUnitField));
			}

			if (!automaticMinorUnit) {
				ce.setError(minorUnitField, logarithmic ? 58
						: 57);
				model.setAxisScaleMinorUnit(parseDouble(minorUnitField));
			}

			// The intersection text is always parsed, even when automatic intersection is checked,
			// so it must hold a number. loadSettings fills it from the model.
			ce.setError(intersectionField, 61);
			model.setAxisScaleIntersection(parseDouble(intersectionField),
					automaticIntersection);
		} catch (F1Exception e) {
			throw ce;
		}

		model.setAxisScaleReversed(reversedCheck.isSelected());
		model.setAxisScaleCrossMax(crossMaxCheck.isSelected());

		// Reloads minimum, maximum and both units so the fields show what the model now reports
		// for entries left automatic.
		loadScaleValues();
	}

	private void loadScaleValues() throws F1Exception {
		minimumField.setText(Double.toString(model.getAxisScaleMinimum()));
		maximumField.setText(Double.toString(model.getAxisScaleMaximum()));
		majorUnitField.setText(Double.toString(model.getAxisScaleMajorUnit()));
		minorUnitField.setText(Double.toString(model.getAxisScaleMinorUnit()));
	}
}
