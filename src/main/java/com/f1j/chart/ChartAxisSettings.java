/*
 * Container for which every change asks the owning chart data for a refresh with true.
 */
package com.f1j.chart;

public class ChartAxisSettings extends ChartContainer {
	private ChartData chart;

	ChartAxisSettings(ChartData data) {
		super(data.host);
		this.chart = data;
	}

	void onChanged() {
		this.chart.sendRefresh(true);
	}
}
