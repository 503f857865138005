/*
 * A data point view backed by one SeriesData. Text, index, offset, slot, group index, marker, fill
 * and font are all read from that series on each call, so the point keeps no copy of its own. It
 * counts as visible while its series is not hidden. It counts as rendered only when its font spec
 * is not hidden as well.
 */
package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.PenStyle;
import com.calnodor.util.FormatBuffer;

public class SheetPoint extends PointBase {
	private SeriesData owner;

	SheetPoint(SeriesData series) {
		super(series.getContext());
		this.owner = series;
	}

	public FormatBuffer formatText(FormatBuffer buffer) {
		return this.owner.formatValue(buffer);
	}

	public int getIndex() {
		return this.owner.getBaseOffset();
	}

	public int getOffset() {
		return this.owner.getColorIndex();
	}

	public int getSlot() {
		return this.owner.getDisplayIndex();
	}

	public ClipHelper getDataSource() {
		ChartContainer container = this.owner.container;
		return container.fill;
	}

	public int getGroupIndex() {
		return this.owner.getSeriesIndex();
	}

	public Marker getMarker() {
		return this.owner.marker;
	}

	public PenStyle getFontSpec() {
		ChartContainer container = this.owner.container;
		return container.fontSpec;
	}

	public boolean isVisible() {
		return !this.owner.chartSeries.isHidden();
	}

	public boolean isRendered() {
		return (isVisible()) && (!getFontSpec().isHidden());
	}

	public boolean isAutoValue() {
		return true;
	}
}
