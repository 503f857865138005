/*
 * Opens a dialog with only a legend page, and only for selection type 22. Any other type fails in
 * checkSelectionValid before a page is added.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class ScatterChartDialog extends ChartDialogBase {
	/**
	 * Stores the last selected tab.
	 */
	private static int lastTab = 0;

	public ScatterChartDialog(JChart chart) throws F1Exception {
		super(chart, true, 78);

		checkSelectionValid();

		addLegendPanel();
	}

	protected int getLastTab() {
		return lastTab;
	}

	protected void setLastTab(int index) {
		lastTab = index;
	}

	boolean isSupportedType(short selectionType) {
		return selectionType == 22;
	}
}
