package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected axis (selection type 5).
 */
public class AxisFormatDialog extends AxisPropertiesDialog {
	/**
	 * Adds nothing of its own; an F1Exception from AxisPropertiesDialog reaches the caller.
	 */
	public AxisFormatDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
