package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * Dialog for the selected picture (selection type 22).
 */
public class PictureFormatDialog extends ScatterChartDialog {
	/**
	 * Adds nothing of its own; an F1Exception from ScatterChartDialog reaches the caller.
	 */
	public PictureFormatDialog(JChart chart) throws F1Exception {
		super(chart);
	}
}
