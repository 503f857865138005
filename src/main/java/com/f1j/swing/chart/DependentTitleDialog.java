package com.f1j.swing.chart;

import com.f1j.swing.JChart;

/**
 * Dialog for the plot area (selection type 3).
 */
public class DependentTitleDialog extends PlotAreaDialog {
	/**
	 * Unlike the other format dialogs, its constructor declares no F1Exception.
	 */
	public DependentTitleDialog(JChart chart) {
		super(chart);
	}
}
