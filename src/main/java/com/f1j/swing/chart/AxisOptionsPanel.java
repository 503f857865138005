/*
 * Edits general axis options: visibility, major and minor grids, three tick style option groups
 * and, for axes whose type is 1, the adjacent-axis flag and length ratio. updateEnabledState works
 * out which controls can be used from the model's scale type, axis type and Y-axis count, and it
 * runs on every action. Load and save touch the adjacent settings only when
 * isAdjacentAxisAvailable holds.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.PanelControl;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * AxisOptionsPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class AxisOptionsPanel extends PropertyPanel {
	private JCheckBox axisVisibleCheck;
	private JCheckBox majorGridCheck;
	private JCheckBox minorGridCheck;
	private JCheckBox adjacentCheck;
	private LabelControl adjacentLabel;
	private JTextField lengthRatioField;
	private PanelControl lengthRatioPanel;

	AxisOptionsPanel(ChartDialogBase dialog) {
		super(dialog, 96);
	}

	protected void initControls() {
		super.initControls();

		axisVisibleCheck = checkBox(31);
		majorGridCheck = checkBox(32);
		minorGridCheck = checkBox(33);
		adjacentCheck = checkBox(34);
		adjacentLabel = label(35);
		lengthRatioField = textField(36);
		lengthRatioPanel = panelControl(43);
	}

	public void actionPerformed(ActionEvent e) {
		updateEnabledState();

		super.actionPerformed(e);
	}

	protected void updateEnabledState() {
		try {
			// Scale type 1 enables both the minor grid box and the length ratio panel. If reading
			// the model fails, the controls are left as they were.
			boolean logarithmic = (model.getAxisScaleType() == 1);

			boolean adjacent = isAdjacentAxisAvailable();
			int yAxisCount = model.getYAxisCount();

			minorGridCheck.setEnabled(logarithmic);
			adjacentCheck.setEnabled(adjacent);
			// The length ratio needs an adjacent-capable axis and more than two Y axes, so with
			// exactly two it stays disabled.
			ComponentBase.enableLabeled(adjacentLabel, lengthRatioField, adjacent &&
					yAxisCount > 2);
			ComponentBase.enableAll(lengthRatioPanel, logarithmic);
		} catch (Throwable th) {
			// ignored
		}
	}

	protected void loadSettings() throws Throwable {
		axisVisibleCheck.setSelected(model.isAxisVisible());
		majorGridCheck.setSelected(model.isMajorGridVisible());
		minorGridCheck.setSelected(model.isMinorGridVisible());

		if (isAdjacentAxisAvailable()) {
			adjacentCheck.setSelected(model.isAxisAdjacentVisible());
			lengthRatioField.setText(Integer.toString(model
					.getAxisLengthRatio()));
		}

		// Each option group's selected index is the model value itself, and saveSettings casts it
		// back to short.
		controls.selectOption(39, model.getMajorTickStyle());
		controls.selectOption(44, model.getMinorTickStyle());
		controls.selectOption(49, model.getTickLabelPosition());
	}

	protected void saveSettings() throws Throwable {
		ComponentException ce = createInputException();

		try {
			// The length ratio is the only value parsed here and is handled before anything else
			// is written, so a bad entry stops the save before this panel changes the model.
			if (isAdjacentAxisAvailable()) {
				ce.setError(lengthRatioField, 49);
				model.setAxisLengthRatio(parseInt(lengthRatioField));
			}
		} catch (F1Exception e) {
			throw ce;
		}

		model.setMajorTickStyle((short) controls.getSelectedOption(39));
		model.setMinorTickStyle((short) controls.getSelectedOption(44));
		model.setTickLabelPosition((short) controls.getSelectedOption(49));

		model.setAxisVisible(axisVisibleCheck.isSelected());
		model.setMajorGridVisible(majorGridCheck.isSelected());
		model.setMinorGridVisible(minorGridCheck.isSelected());

		if (isAdjacentAxisAvailable()) {
			model.setAxisAdjacentVisible(adjacentCheck.isSelected());
		}
	}

	private boolean isAdjacentAxisAvailable() throws F1Exception {
		return model.getAxisType() == 1;
	}
}
