package com.f1j.swing.chart;

import com.f1j.chart.Format;
import com.f1j.swing.JChart;

/**
 * LegendFormatDialog.java -
 * <br />
 * <br />Dialog used for formatting the chart legend.
 *
 */
public class LegendFormatDialog extends ChartDialogBase {
	/**
	 * Stores the last selected tab.
	 */
	private static int lastTab = 0;

	/**
	 * Legend formatting reads and writes the legend format instead of the selection format.
	 */
	public LegendFormatDialog(JChart chart) {
		super(chart, true, 77);

		addChartPanel(true);
		addSelectionPanel();
		addLegendPanel();
		addSeriesOptionsPanel(true);
	}

	protected int getLastTab() {
		return lastTab;
	}

	protected void setLastTab(int index) {
		lastTab = index;
	}

	/**
	 * Overrides the base so all panels edit the legend's format.
	 */
	Format getSelectionFormat() throws Throwable {
		return chartModel.getLegendFormat();
	}

	void setSelectionFormat(Format format) throws Throwable {
		chartModel.setLegendFormat(format);
	}
}
