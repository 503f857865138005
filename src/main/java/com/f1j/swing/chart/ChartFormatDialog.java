/*
 * Builds the whole-chart format dialog with chart, selection, legend, chart options, series
 * options and settings pages. Loading and saving go to the model's chart format instead of the
 * selection format. lastTab is static, so later instances open on the page selected last.
 */
package com.f1j.swing.chart;

import com.f1j.chart.Format;
import com.f1j.swing.JChart;

/**
 * ChartFormatDialog.java -
 * <br />
 * <br />Dialog used for formatting the chart.
 *
 */
public class ChartFormatDialog extends ChartDialogBase {
	/**
	 * Stores the last selected tab.
	 */
	private static int lastTab = 0;

	public ChartFormatDialog(JChart chart) {
		super(chart, true, 73);

		addChartPanel(false);
		addSelectionPanel();
		addLegendPanel();
		addChartOptionsPanel(false);
		addSeriesOptionsPanel(false);
		addPanel(new ChartSettingsPanel(this));
	}

	protected int getLastTab() {
		return lastTab;
	}

	protected void setLastTab(int index) {
		lastTab = index;
	}

	Format getSelectionFormat() throws Throwable {
		return chartModel.getChartFormat();
	}

	void setSelectionFormat(Format format) throws Throwable {
		chartModel.setChartFormat(format);
	}
}
