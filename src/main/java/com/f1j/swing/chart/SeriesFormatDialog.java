/*
 * Formats a selected data series element. The constructor first rejects every selection type
 * except 17, 18, 20 and 21. It then builds the series page from a default ClipHelper that matches
 * the type, followed by a selection page.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartDefaults;
import com.f1j.paint.ClipHelper;
import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * SeriesFormatDialog.java -
 * <br />
 * <br />Self-contained dialog used for formatting selected data series.
 *
 */
public class SeriesFormatDialog extends ChartDialogBase {
	/**
	 * Stores the last selected tab.
	 */
	private static int lastTab = 0;

	public SeriesFormatDialog(JChart chart) throws F1Exception {
		super(chart, true, 80);
		checkSelectionValid();

		addSeriesPanel(createSeriesFormat(), false);
		addSelectionPanel();
	}

	protected int getLastTab() {
		return lastTab;
	}

	protected void setLastTab(int index) {
		lastTab = index;
	}

	boolean isSupportedType(short selectionType) {
		switch (selectionType) {
		case 17:
		case 18:
		case 20:
		case 21:
			return true;
		}

		return false;
	}

	private ClipHelper createSeriesFormat() {
		// Each accepted type maps to its own default format. checkSelectionValid runs first in the
		// constructor, so this switch is reached only for the four types it accepts.
		switch (getSelectionType()) {
		case 17:
			return ChartDefaults.createFormat(true);
		case 18:
			return ChartDefaults.createFormat(false);
		case 20:
			return ChartDefaults.createDefaultLabelFormat();
		case 21:
			return ChartDefaults.createDefaultFormat();
		}

		return null;
	}
}
