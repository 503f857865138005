/*
 * Edits the scale of a date axis. loadSettings copies the minimum, maximum, tick frequencies,
 * unit, unit interval, intersection and axis flags from the model into the controls, and
 * saveSettings writes them back. The three DateNumberField controls are built in
 * createCustomControl instead of initControls. Choosing a unit fills in a default interval, and
 * every action re-runs updateEnabledState so the manual rows follow the automatic checkboxes.
 * After a save, the scale fields are reloaded from the model.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.DateNumberField;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * AxisDateScalePanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class AxisDateScalePanel extends PropertyPanel {
	/**
	 * These three date fields are assigned only in createCustomControl, so they stay null until it
	 * is called for ids 190, 192 and 62.
	 */
	private DateNumberField minimumField;
	private DateNumberField maximumField;
	private DateNumberField intersectionField;
	private LabelControl labelControl;
	private JCheckBox crossMaxCheck;
	private JCheckBox crossBetweenCheck;
	private JCheckBox reversedCheck;
	private JCheckBox automaticCheck;
	private JCheckBox automaticIntersectionCheck;
	private JComboBox unitComboBox;
	private JTextField tickFrequencyField;
	private JTextField tickLabelFrequencyField;
	private JTextField unitIntervalField;
	private JPanel unitRowPanel;
	private JPanel intervalRowPanel;

	AxisDateScalePanel(ChartDialogBase dialog) {
		super(dialog, 121);
	}

	protected void initControls() {
		super.initControls();

		labelControl = label(61);
		automaticIntersectionCheck = checkBox(185);
		reversedCheck = checkBox(54);
		crossBetweenCheck = checkBox(55);
		crossMaxCheck = checkBox(56);
		automaticCheck = checkBox(186);
		unitComboBox = comboBox(196);
		unitRowPanel = panel(187);
		intervalRowPanel = panel(194);
		tickFrequencyField = textField(58);
		tickLabelFrequencyField = textField(60);
		unitIntervalField = textField(198);

		controls.fillComboBox(unitComboBox, 122);
	}

	public JComponent createCustomControl(ControlInfo ci) {
		switch (ci.id) {
		case 62:
			intersectionField = new DateNumberField(getLocaleInfo(),
					10);
			return intersectionField;
		case 190:
			minimumField = new DateNumberField(getLocaleInfo(),
					10);
			return minimumField;
		case 192:
			maximumField = new DateNumberField(getLocaleInfo(),
					10);
			return maximumField;
		}

		return super.createCustomControl(ci);
	}

	public void actionPerformed(ActionEvent e) {
		// A new unit replaces the interval text with a default for that index: 0 gives 24*60*60/4
		// = 21600, 1 gives 1440 and 2 gives 24. Any other index keeps the starting value 1.
		if (e.getSource() == unitComboBox) {
			int interval = 1;

			switch (unitComboBox.getSelectedIndex()) {
			case 0:
				interval = 24 * 60 * 60 / 4;
				break;
			case 1:
				interval = 24 * 60;
				break;
			case 2:
				interval = 24;
				break;
			}

			unitIntervalField.setText(Integer.toString(interval));
		}

		// This runs for every action, not just unit changes, so toggling a checkbox updates which
		// controls are enabled before the base class handles the event.
		updateEnabledState();

		super.actionPerformed(e);
	}

	protected void updateEnabledState() {
		// The unit and interval rows can be edited only while automatic scaling is off. The
		// intersection field and its label follow the separate automatic-intersection box.
		boolean enabled = !automaticCheck.isSelected();

		ComponentBase.enableAll(unitRowPanel, enabled);
		ComponentBase.enableAll(intervalRowPanel, enabled);
		ComponentBase.enableLabeled(labelControl, intersectionField, !automaticIntersectionCheck
				.isSelected());
		crossBetweenCheck.setEnabled(model.canCrossBetween());
	}

	protected void loadSettings() throws Throwable {
		loadScaleValues();

		intersectionField.setNumber(model.getAxisScaleIntersection());

		automaticIntersectionCheck
				.setSelected(model.isAxisScaleAutomaticIntersection());
		automaticCheck.setSelected(model.isAxisScaleAutomatic());
		crossBetweenCheck.setSelected(model.isAxisScaleCrossBetween());
		reversedCheck.setSelected(model.isAxisScaleReversed());
		crossMaxCheck.setSelected(model.isAxisScaleCrossMax());
	}

	protected void saveSettings() throws Throwable {
		boolean automatic = automaticCheck.isSelected();
		model.setAxisScaleAutomatic(automatic);

		// Each setError call names the field and message for the step that follows it, and any
		// F1Exception raised in the block is rethrown as ce.
		ComponentException ce = createInputException();

		try {
			// With automatic scaling on, the unit, range and tick values in the fields are not
			// written to the model at all.
			if (!automatic) {
				ce.setError(unitIntervalField, 50);
				// The combo index is passed straight through as the unit value, the reverse of
				// what loadScaleValues does.
				model.setAxisScaleUnitAndInterval((short) unitComboBox
						.getSelectedIndex(), parseInt(unitIntervalField));

				ce.setError(minimumField, 59);
				model.setAxisScaleValueRange(minimumField.getNumber(),
						maximumField.getNumber());

				ce.setError(tickFrequencyField, 50);
				model.setAxisScaleTickFrequency(parseInt(tickFrequencyField));

				ce.setError(tickLabelFrequencyField, 50);
				model.setAxisScaleTickLabelFrequency(parseInt(tickLabelFrequencyField));
			}
		} catch (F1Exception e) {
			throw ce;
		}

		boolean automaticIntersection = automaticIntersectionCheck
				.isSelected();

		// An automatic intersection sends the fixed value 1 with the flag set. Only a manual
		// intersection reads intersectionField.
		model.setAxisScaleIntersection(
				automaticIntersection ? 1d : intersectionField
						.getNumber(), automaticIntersection);
		model.setAxisScaleCrossBetween(crossBetweenCheck.isSelected());
		model.setAxisScaleReversed(reversedCheck.isSelected());
		model.setAxisScaleCrossMax(crossMaxCheck.isSelected());

		// Refreshes the scale fields from the model so the panel shows the values the model now
		// holds, including ones left automatic.
		loadScaleValues();
	}

	/**
	 * Shared by load and save. The model's unit value selects the combo entry by index, so model
	 * units and combo order must line up.
	 */
	private void loadScaleValues() throws Throwable {
		minimumField.setNumber(model.getAxisScaleMinimum());
		maximumField.setNumber(model.getAxisScaleMaximum());
		tickFrequencyField
				.setText(Integer.toString(model.getAxisScaleTickFrequency()));
		tickLabelFrequencyField.setText(Integer.toString(model
				.getAxisScaleTickLabelFrequency()));
		unitComboBox.setSelectedIndex(model.getAxisScaleUnit());
		unitIntervalField.setText(Integer.toString(model
				.getAxisScaleUnitInterval()));
	}
}
