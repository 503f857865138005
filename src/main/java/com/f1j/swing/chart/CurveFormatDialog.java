package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected curve (selection type 11).
 */
public class CurveFormatDialog extends BarChartDialog {
	/**
	 * Adds nothing of its own; an F1Exception from BarChartDialog reaches the caller.
	 */
	public CurveFormatDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
