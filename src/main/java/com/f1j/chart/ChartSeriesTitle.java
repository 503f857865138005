/*
 * Title label of a ChartAxis. Any change requests a light redraw of that axis. The label text is
 * read from the parent model's cell chosen by the axis type code and index.
 */
package com.f1j.chart;

public class ChartSeriesTitle extends ChartLabelBase {
	private ChartAxis series;

	ChartSeriesTitle(ChartAxis axis) {
		super(axis.getContext());
		this.series = axis;
	}

	void onChanged() {
		this.series.requestRedraw(false);
	}

	void refreshLabel() {
		super.label = getParentModel().getCellValue(this.series.getTypeCode(), this.series.getIndexOfType());
	}
}
