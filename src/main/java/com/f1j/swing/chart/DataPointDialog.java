package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected data point or category (selection types 2 and 6).
 */
public class DataPointDialog extends GroupedChartDialog {
	/**
	 * Adds nothing of its own; an F1Exception from GroupedChartDialog reaches the caller.
	 */
	public DataPointDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
