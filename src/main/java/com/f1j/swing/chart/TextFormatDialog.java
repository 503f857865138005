package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected title or text (selection types 7, 8 and 13 to 16).
 */
public class TextFormatDialog extends LineChartDialog {
	/**
	 * Adds nothing of its own; an F1Exception from LineChartDialog reaches the caller.
	 */
	public TextFormatDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
