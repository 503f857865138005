/*
 * Carries the target chart model through a copy; ChartSeries2.copy records itself in series and
 * clone reads sheet.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;

public class ChartCopyInfo extends CopyInfo {
	ChartModelImpl sheet;
	ChartAxis model;
	ChartSeries2 series;

	public ChartCopyInfo(ChartModelImpl sheet) {
		this.sheet = sheet;
	}
}
