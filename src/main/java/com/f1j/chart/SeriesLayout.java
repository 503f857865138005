/*
 * Coordinates the axes of one plot group: a primary axis built to fit the category spec's scale
 * type, a secondary axis, an optional tertiary axis, and the drop lines, high-low lines and up and
 * down bars drawn between series points. updateFromSpec must run first, because it creates the
 * primary axis, binds the specs, refreshes the axis flags and decides which of these extras show.
 * layoutAll and setBounds then fit the inner rectangle and put each axis line on an edge, and
 * paintAll places labels, markers and bars. The paint methods walk each axis in turn, and a null
 * DrawContext selects hit testing.
 */
package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;

class SeriesLayout extends BoundsRect {
	/**
	 * Inner plot rectangle, copied from this rectangle and inset by the measured margins in
	 * applyLayout; every axis line is placed on its edges.
	 */
	BoundsRect bounds;

	ChartRenderer chartContext;

	/**
	 * Null until the first updateFromSpec call creates it.
	 */
	AxisView primaryAxis; // // x

	AxisView secondaryAxis; // // y

	/**
	 * Null unless setTertiaryEnabled(true) has been called; every use checks hasTertiary first.
	 */
	AxisView tertiaryAxis; // // y2

	private PointSeries upperMarkers;

	private PointSeries lowerMarkers;

	private BarRects upperBars;

	private BarRects lowerBars;

	/**
	 * These three flags are recomputed from scratch in each updateFromSpec call.
	 */
	private boolean hasUpperMarkers;

	private boolean hasLowerMarkers;

	private boolean hasBars;

	SeriesLayout(ChartRenderer chartContext) {
		this.chartContext = chartContext;
		secondaryAxis = createAxis(true);
		upperMarkers = new PointSeries(this.chartContext,
				13, (short) 16, true, false);
		lowerMarkers = new PointSeries(this.chartContext, 15,
				(short) 14, true, false);
		upperBars = new BarRects(this.chartContext, (short) 17);
		lowerBars = new BarRects(this.chartContext, (short) 18);
		bounds = new BoundsRect();
	}

	void expandBounds(BoundsRect area) {
		primaryAxis.addItemsTo(area);
		secondaryAxis.addItemsTo(area);
		if (hasTertiary()) {
			tertiaryAxis.addItemsTo(area);
		}
	}

	void paintLayers(DrawContext drawContext, ChartSelector selector) {
		if (drawContext != null) {
			// The plot body is drawn only when painting; after it come the foreground markers of
			// every axis, and then a second pass over the axes draws or hit-tests their lines and
			// series.
			getPlot().paintAt(drawContext, bounds);
		}
		secondaryAxis.paintForeground(drawContext, selector);
		primaryAxis.paintForeground(drawContext, selector);
		if (hasTertiary()) {
			tertiaryAxis.paintForeground(drawContext, selector);
		}
		secondaryAxis.hitTest(drawContext, selector);
		primaryAxis.hitTest(drawContext, selector);
		if (hasTertiary()) {
			tertiaryAxis.hitTest(drawContext, selector);
		}
	}

	void paintBars(DrawContext drawContext, ChartSelector selector) {

		// The group flushes pending output and works within bounds, and in a hit test both steps
		// are skipped.
		if (needsPaint()) {
			beginGroup(drawContext);
			if (hasUpperMarkers) {
				upperMarkers.visit(drawContext, selector);
			}
			if (hasLowerMarkers) {
				lowerMarkers.visit(drawContext, selector);
			}
			if (hasBars) {
				upperBars.paint(drawContext, selector);
				lowerBars.paint(drawContext, selector);
			}
			endGroup(drawContext);
		}
	}

	void paintOverlay(DrawContext drawContext, ChartSelector chartSelector) {
		secondaryAxis.paintContent(drawContext, chartSelector);
		primaryAxis.paintContent(drawContext, chartSelector);
		if (hasTertiary()) {
			tertiaryAxis.paintContent(drawContext, chartSelector);
		}
	}

	AxisView otherAxis(AxisView axis) {
		// Any axis other than the primary, the tertiary included, maps to the primary.
		return (axis == primaryAxis) ? secondaryAxis : primaryAxis;
	}

	BarChartHost getPlot() {
		return (BarChartHost) chartContext.getPlotView();
	}

	CategoryAxisView getPrimaryAxis() {
		return (CategoryAxisView) primaryAxis;
	}

	int getSeriesIndex() {
		return getPlot().indexOfGroup((BarGroup) this);
	}

	ChartSource getDocument() {
		return chartContext.getOptions();
	}

	void measureLayers(DrawContext drawContext, Bounds extent) {
		primaryAxis.frame.measureSize(drawContext, extent);
		secondaryAxis.frame.measureSize(drawContext, extent);
		if (hasTertiary()) {
			tertiaryAxis.frame.measureSize(drawContext, extent);
		}
	}

	void updateFromSpec(AxisObject spec) {
		ChartSource doc = getDocument();
		AxisObject specY = doc.getCategoryAxisSpec();

		// The primary axis is kept while it supports the category scale type and is rebuilt
		// otherwise: scale type 1 gives a ValueAxisView and any other type a CategoryAxisView.
		if (primaryAxis == null
				|| !primaryAxis.supportsScaleType(specY.getValues().getScaleType())) {
			primaryAxis = createAxis(specY.getValues().getScaleType() == 1);
		}

		// All specs are bound before any flags are refreshed, since refreshFlags reads the spec
		// and its data source.
		primaryAxis.setSpec(specY);
		secondaryAxis.setSpec(spec);
		if (hasTertiary()) {
			tertiaryAxis.setSpec(doc.getValueAxis(1));
		}
		primaryAxis.refreshFlags();
		secondaryAxis.refreshFlags();
		if (hasTertiary()) {
			tertiaryAxis.refreshFlags();
		}
		upperMarkers.setModel(doc.getDropLineFormat());
		lowerMarkers.setModel(doc.getHighLowLineFormat());
		upperBars.setFormat(doc.getUpBarFormat());
		lowerBars.setFormat(doc.getDownBarFormat());

		hasBars = false;
		hasLowerMarkers = false;
		hasUpperMarkers = false;

		boolean stacked = doc.isOpenCloseBarsVisible();
		boolean hasLower = doc.getHighLowLineFormat().isSet();
		boolean hasUpper = doc.getDropLineFormat().isSet();

		if (chartContext.getDocument().allowsUpDownBars() && (stacked || hasLower || hasUpper)) {
			// Counts the document's series that are owned by this group's value axes.
			int i = doc.getSeriesCount();
			int count = 0;
			for (; --i >= 0;) {
				ChartSeriesSpec seriesSpec = doc.getSeries(i);
				if (isOwnedBy(seriesSpec)) {
					count++;
				}
			}
			// One owned series is enough for the upper markers, while the lower markers and the
			// bars both need at least two.
			if (count > 0 && hasUpper) {
				upperMarkers.setCount(primaryAxis.dataSource.getValueCount());
				hasUpperMarkers = true;
			}
			if (count > 1) {
				if (hasLower) {
					lowerMarkers.setCount(primaryAxis.dataSource.getValueCount());
					hasLowerMarkers = true;
				}
				if (stacked) {
					hasBars = true;
				}
			}
		}

		// Extras that stay off have their series emptied.
		if (!hasUpperMarkers) {
			upperMarkers.clear();
		}
		if (!hasLowerMarkers) {
			lowerMarkers.clear();
		}
		if (!hasBars) {
			upperBars.clear();
			lowerBars.clear();
		}
	}

	boolean hasBothAxes() {
		// Both axis lines must have a nonzero length along their direction.
		return (primaryAxis.getItemCount() > 0 && secondaryAxis.getItemCount() > 0);
	}

	boolean isInverted(AxisView axis) {
		// Starts from isMirrored and flips it for kind code 1 on the tertiary axis, or for kind
		// code 2 on any other axis; other codes leave it unchanged.
		boolean mirrored = isMirrored(axis);
		switch (axis.getKindCode()) {
			case 1 :
				if (axis == tertiaryAxis) {
					mirrored = !mirrored;
				}
				break;
			case 2 :
				if (axis != tertiaryAxis) {
					mirrored = !mirrored;
				}
				break;
		}
		return mirrored;
	}

	boolean isMirrored(AxisView axis) {
		// Each of the first two axes mirrors when the other is balanced, and any further axis
		// follows the primary data source's reversal, inverted.
		if (axis == primaryAxis) {
			return isBalanced(secondaryAxis);
		} else {
			if (axis == secondaryAxis) {
				return isBalanced(primaryAxis);
			}
		}
		return !primaryAxis.dataSource.isReversed();
	}

	boolean isPrimary(AxisView axis) {
		return axis == primaryAxis;
	}

	boolean isTertiary(AxisView axis) {
		return axis == tertiaryAxis;
	}

	void paintAll(DrawContext drawContext) {
		primaryAxis.paintAll(drawContext);
		secondaryAxis.paintAll(drawContext);
		if (hasTertiary()) {
			tertiaryAxis.paintAll(drawContext);
		}
		// Runs after every axis has been placed, since the bars read the category axis positions.
		paintBarsAt(drawContext);
	}

	/**
	 * The secondary and tertiary axes are measured first. The rectangle is then inset by their
	 * margins before the primary axis is titled and measured, and it is inset once more at the
	 * end. span keeps the largest start and the smallest size across calls.
	 */
	void layoutAll(DrawContext drawContext, Point2 span) {
		boolean vert = ((SeriesHost) getPlot()).visible;
		Bounds extent = chartContext.clearSizeRect();
		applyLayout(extent);
		secondaryAxis.paintTitle(drawContext);
		secondaryAxis.measureSize(drawContext, extent);
		if (hasTertiary()) {
			tertiaryAxis.paintTitle(drawContext);
			tertiaryAxis.measureSize(drawContext, extent);
		}
		applyLayout(extent);
		primaryAxis.paintTitle(drawContext);
		if (vert) {
			// When vert, the primary axis is also measured into a separate offset rect, and any
			// overhang past extent trims its line from that side before it is re-titled; an offset
			// left of 30 against an extent left of 20 trims 10.
			Bounds offsetExtent = chartContext.clearOffsetRect();
			primaryAxis.measureSize(drawContext, offsetExtent);
			int fontLimit = Math.max(0, offsetExtent.left - extent.left);
			int markerLimit = Math.max(0, offsetExtent.right - extent.right);
			if ((fontLimit > 0) || (markerLimit > 0)) {
				primaryAxis.hitArea.left += fontLimit;
				primaryAxis.hitArea.right -= markerLimit;
				primaryAxis.paintTitle(drawContext);
			}
		}
		primaryAxis.measureSize(drawContext, extent);
		applyLayout(extent);
		if (vert) {
			span.x = Math.max(span.x, bounds.left);
			span.y = Math.min(span.y, bounds.width);
		} else {
			span.x = Math.max(span.x, bounds.top);
			span.y = Math.min(span.y, bounds.height);
		}
	}

	void setBounds(Point2 pt) {
		// Takes a start and a size along the shared dimension and lays out without re-insetting.
		// The primary line then collapses onto the secondary line's end, and the secondary line
		// onto the primary line's start, so that the two lines meet at a corner.
		boolean vert = ((SeriesHost) getPlot()).visible;
		if (vert) {
			bounds.left = pt.x;
			bounds.width = pt.y;
			applyLayout(null);
			primaryAxis.hitArea.top = primaryAxis.hitArea.bottom = secondaryAxis.hitArea.bottom;
			secondaryAxis.hitArea.left = secondaryAxis.hitArea.right = primaryAxis.hitArea.left;
		} else {
			bounds.top = pt.x;
			bounds.height = pt.y;
			applyLayout(null);
			primaryAxis.hitArea.left = primaryAxis.hitArea.right = secondaryAxis.hitArea.left;
			secondaryAxis.hitArea.top = secondaryAxis.hitArea.bottom = primaryAxis.hitArea.bottom;
		}
	}

	/**
	 * A flipped axis becomes a vertical line at the right edge when stacked and at the left edge
	 * otherwise; any other axis becomes a horizontal line at the top when stacked and at the
	 * bottom otherwise. The - 1 keeps it on the last pixel inside bounds.
	 */
	private void layoutAxis(AxisView axis) {
		int bottom;
		int left;
		int right;
		int top;
		if (axis.flipped) {
			left = right = axis.stacked ? bounds.getRight() - 1 : bounds.left;
			top = bounds.top;
			bottom = bounds.getBottom() - 1;
		} else {

			top = bottom = axis.stacked ? bounds.top : bounds.getBottom() - 1;
			left = bounds.left;
			right = bounds.getRight() - 1;
		}
		axis.hitArea.set(left, top, right, bottom);
	}

	private void applyLayout(Bounds rt) {
		// A null rt keeps the current bounds and only re-places the axis lines.
		if (rt != null) {
			bounds.copyRect(this);
			bounds.insetBy(rt);
		}
		layoutAxis(primaryAxis);
		layoutAxis(secondaryAxis);
		if (hasTertiary()) {
			layoutAxis(tertiaryAxis);
		}
	}

	void setTertiaryEnabled(boolean newValue) {
		if (newValue) {
			// Enabling again keeps an existing tertiary axis and its state.
			if (!hasTertiary()) {
				tertiaryAxis = createAxis(true);
			}
		} else {
			tertiaryAxis = null;
		}
	}

	boolean hasTertiary() {
		return tertiaryAxis != null;
	}

	private AxisView createAxis(boolean isPrimary) {
		if (isPrimary) {
			return new ValueAxisView(this);
		}
		return new CategoryAxisView(this);
	}

	// Utility
	private boolean needsPaint() {
		return (hasUpperMarkers || hasLowerMarkers || hasBars);
	}

	private boolean isOwnedBy(ChartSeriesSpec seriesSpec) {
		// A series belongs here only when its kind code is 1 and it is drawn on the secondary or
		// tertiary axis.
		if (seriesSpec.getKindCode() == 1) {
			AxisView drawAxis = getPlot().getLabelPaint(seriesSpec);
			return (drawAxis == secondaryAxis || drawAxis == tertiaryAxis);
		}
		return false;
	}

	private void paintBarsAt(DrawContext drawContext) {
		if (needsPaint()) {
			ChartSource doc = getDocument();
			if (hasBars) {
				upperBars.reset();
				lowerBars.reset();
			}
			BarChartHost plotView = getPlot();
			CategoryAxisView categoryAxis = getPrimaryAxis();
			int count = categoryAxis.dataSource.getValueCount();
			int value = categoryAxis.getAxisPosition();
			// Each category index gets a span from its owned series' point centers; the span
			// starts at the axis position, so an index without points yields a zero-length span
			// there.
			for (int index = 0; index < count; index++) {
				int high = value;
				int low = value;
				int firstValue = -1;
				// -1 marks that no owned series had a point at this index; firstValue comes from
				// the first series found and lastValue from the last.
				int lastValue = -1;
				boolean first = true;
				int n = plotView.getSeriesCount();
				int x;
				for (int i = 0; i < n; i++) {
					SeriesBase chartSeries = (SeriesBase) plotView.getItem(i);
					if (isOwnedBy(((ChartSeriesItem) chartSeries).spec)) {
						CellRegion pt = chartSeries.findPointByIndex(index);
						if (pt != null) {
							lastValue = ((LineSeries) chartSeries).getPoint(
									((LineSeries) chartSeries).find(pt)).getCenterY();
							if (first) {
								high = low = lastValue;
								firstValue = lastValue;
								first = false;
							} else {
								low = Math.min(low, lastValue);
								high = Math.max(high, lastValue);
							}
						}
					}
				}
				x = categoryAxis.getPosition(index);
				if (hasUpperMarkers) {
					// The upper marker also reaches the axis position: with the axis at 200 and
					// points at 150 and 120, it spans 120 to 200, while the lower marker spans 120
					// to 150.
					upperMarkers.setPointBounds(index, x,
							Math.min(low, Math.min(high, value)), x,
							Math.max(low, Math.max(high, value)));
				}
				if (hasLowerMarkers) {
					lowerMarkers.setPointBounds(index, x, low, x, high);
				}
				if (hasBars && firstValue != -1 && lastValue != -1) {
					// Bar width is the slot width shrunk by the gap percentage, so a slot of 50
					// with a gap of 150 gives 50 / 2.5 = 20, starting 10 left of center. A first
					// value below the last on screen, as with 150 then 120, goes to upperBars at y
					// 120 with height 30.
					double barWidth = categoryAxis.getSlotWidth(index)
							/ (1 + (doc.getGapWidth() / 100.0));
					x = (int) (x - barWidth / 2);
					int h = Math.abs(lastValue - firstValue);
					if (firstValue > lastValue) {
						upperBars.addRect(x, lastValue, (int) barWidth, h);
					} else {
						lowerBars.addRect(x, firstValue, (int) barWidth, h);
					}
				}
			}
		}
	}

	private boolean isBalanced(AxisView axis) {
		// True when exactly one of reversed and crossing at maximum holds; both true or both false
		// gives false.
		boolean lft = axis.dataSource.isReversed();
		boolean right = axis.dataSource.crossesAtMaximum();
		return ((lft || right) && (lft != right));
	}

	private void beginGroup(DrawContext drawContext) {
		if (drawContext != null) {
			drawContext.flush();
			drawContext.setBoundsRect(bounds);
		}
	}

	private void endGroup(DrawContext drawContext) {
		if (drawContext != null) {
			drawContext.endGroup();
		}
	}
}
