package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected legend key or entry (selection types 17, 18, 20 and 21).
 */
public class LegendKeyDialog extends SeriesFormatDialog {
	/**
	 * Adds nothing of its own; an F1Exception from SeriesFormatDialog reaches the caller.
	 */
	public LegendKeyDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
