package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected high-low or drop lines (selection types 10 and 12).
 */
public class HiLoLinesDialog extends DataLabelDialog {
	/**
	 * Adds nothing of its own; an F1Exception from DataLabelDialog reaches the caller.
	 */
	public HiLoLinesDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
