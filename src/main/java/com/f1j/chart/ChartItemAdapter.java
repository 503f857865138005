/*
 * Ties a format to its axis: context comes from the axis, and changes request a values update.
 */
package com.f1j.chart;

public class ChartItemAdapter extends ChartFormatBase {
	private ChartAxis owner;

	ChartItemAdapter(ChartAxis owner) {
		this.owner = owner;
	}

	ChartModelImpl getContext() {
		return this.owner.getContext();
	}

	void onChanged() {
		this.owner.values.requestUpdate(false);
	}
}
