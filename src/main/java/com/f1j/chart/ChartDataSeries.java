/*
 * Lays out, paints and hit-tests one chart axis, whose label boxes are the BoundsRect items it
 * holds as an Array. setSpec binds the axis model and its value source, and refreshFlags then
 * caches the flags that nearly every other method tests; updateOffsets sizes the four PointSeries
 * that hold its segments. A layout pass runs paintTitle and measureSize to grow a margin
 * rectangle, and paintAll then places the segments and labels through the abstract slot methods.
 * hitTest, paintContent and paintForeground serve both painting and hit testing, and a null
 * DrawContext selects the hit test. Each scratch point borrowed from the renderer is released in
 * the same method that acquired it.
 */
package com.f1j.chart;

import com.f1j.paint.Bounds;
import com.f1j.paint.Bounds2;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.paint.Rgn;
import com.f1j.paint.TextFormat;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

public abstract class ChartDataSeries extends Array implements ChartPart {

	public ChartRenderer context;

	public AxisObject spec;
	public AxisScaleObject dataSource;
	public SeriesRenderer scale;

	public AxisFrame frame;

	public Bounds2 hitArea;

	/**
	 * Set by refreshFlags when the spec is displayed and isClustered holds; most layout, paint and
	 * hit-test steps do nothing while it is false.
	 */
	public boolean isActive;

	/**
	 * Cached from isInteractive; it gates the axis line, the two slot-side series and the
	 * foreground markers.
	 */
	public boolean hasData;

	/**
	 * These flags are cached by refreshFlags from the spec, the data source and the abstract
	 * predicates, so they are valid only after that call.
	 */
	public boolean reversed;
	public boolean stacked;
	public boolean placeRight;
	public boolean labelsVisible;
	public boolean hasOverlap;
	public boolean flipped;
	public boolean centered;
	/**
	 * True when the x-axis format code of the spec is nonzero; it gates measuring, placing and
	 * drawing the labels.
	 */
	public boolean hasItems;

	/**
	 * Read back through getCategoryCount and getCategory and positioned in paintLeftMarkers;
	 * updateOffsets gives it length entries only while active with a visible x axis.
	 */
	private PointSeries valueSeries;

	/**
	 * Read back through getTopMarkerCount and getTopMarker and positioned in paintTopMarkers, one
	 * entry per slot.
	 */
	private PointSeries categorySeries;

	/**
	 * Modelled on the label format; it holds barCount entries per slot, with the second bar's
	 * entries after the first bar's block.
	 */
	private PointSeries leftMarkers;

	/**
	 * Modelled on the title format and laid out like leftMarkers, but in paintTopMarkers.
	 */
	private PointSeries rightMarkers;

	/**
	 * The three factory methods are called from here, so subclass overrides run before the
	 * subclass's own field initializers and constructor body.
	 */
	public ChartDataSeries(ChartRenderer context) {
		this.context = context;
		hitArea = createFill();
		scale = createScale();
		frame = createFrame();
		valueSeries = new PointSeries(this.context);
		valueSeries.setDelegate(this, false);
		categorySeries = new PointSeries(this.context);
		categorySeries.setDelegate(this, false);
		leftMarkers = new PointSeries(this.context,
				16, (short) 7, false, true);
		leftMarkers.setDelegate(this, true);
		rightMarkers = new PointSeries(this.context,
				17, (short) 8, false, true);
		rightMarkers.setDelegate(this, true);
	}

	// Abstract methods

	public abstract SeriesRenderer createScale();

	public abstract AxisFrame createFrame();

	public abstract Bounds2 createFill();

	public abstract void computeSlot(Point2 pt1, Point2 pt2, int index,
			boolean lft, boolean end);

	public abstract void computeSlotAt(Point2 pt, int index);

	public abstract int getBarCount();

	public abstract void computeSlotSide(Point2 pt, int index, boolean end);

	public abstract void paintData(DrawContext dc, Point2 clipOrigin);

	public abstract boolean isClustered();

	public abstract boolean isLabelled();

	public abstract boolean isVisibleBar();

	public abstract boolean isInteractive();

	public abstract boolean isAnimated();

	public abstract boolean isRightSided();

	public abstract void paintLabels(DrawContext dc, TextFormat format,
			boolean primaryView);

	// measure and layout
	public void addItemsTo(BoundsRect area)
	{
		// Labels join the area only when the axis is active and has items, but the frame's bounds
		// are added in every case.
		if (isActive && hasItems) {
			for (int i = super.size; --i >= 0;) {
				area.union(getItem(i));
			}
		}
		frame.addBoundsTo(area);
	}

	public int mapIndex(int index) {
		return index;
	}

	// Paint
	public void hitTest(DrawContext dc, ChartSelector hitInfo) {
		// In a hit test with no match yet, tryMatch tries this axis as a whole; otherwise a point
		// on the axis line claims the pending hit and returns before the two series are searched.
		if (dc == null) // hit test
		{
			if (hitInfo.isNone()) {
				hitInfo.tryMatch(this);
			} else {
				if (isActive && hasData) {
					if (hitArea.contains(hitInfo.hitX, hitInfo.hitY)) {
						hitInfo.setPending(this);
						return;
					}
					categorySeries.visit(dc, hitInfo);
					valueSeries.visit(dc, hitInfo);
				}
			}
		} else if (isActive && hasData) {
			// Painting draws the axis line along hitArea in the spec's line format, and the series
			// are drawn over it.
			com.f1j.paint.PaintFormat line = spec.getFormat();
			dc.setLineAttributes(line.getPattern(), line.getWeight(), line.getColor());
			dc.lineBetween(hitArea);
			categorySeries.visit(dc, hitInfo);
			valueSeries.visit(dc, hitInfo);
		}
	}

	public void paintForeground(DrawContext dc, ChartSelector chartSelector) {
		if (hasData) {
			rightMarkers.visit(dc, chartSelector);
			leftMarkers.visit(dc, chartSelector);
		}
	}

	public void paintContent(DrawContext dc, ChartSelector hitInfo) {
		if (dc == null) // hit test
		{
			// Labels are searched from last to first, so where two overlap the later one claims
			// the hit.
			if (!hitInfo.isNone() && isActive && hasItems && hasOverlap) {
				for (int i = super.size; --i >= 0;) {
					if (getItem(i)
							.containsPoint(hitInfo.hitX, hitInfo.hitY)) {
						hitInfo.setPending(this);
						return;
					}
				}
			}
		} else {
			// Do labels
			if (isActive && hasItems && hasOverlap) {
				// Label i shows the value at i * step, so with step 2 the labels show values 0, 2,
				// 4 and so on.
				ChartElement fmt = getChartFormat();
				context.applyFormat(dc, fmt);
				FormatBuffer buffer = context.getFormatBuffer();

				int step = scale.getCount();

				TextFormat style = fmt.getTextStyle();
				for (int i = 0; i < super.size; i++) {
					dc.layoutBoundsFormat(dataSource.formatItem(i * step, buffer), getItem(i), style);
				}
			}
		}
		// render the axis frame
		frame.paint(dc, hitInfo);
	}

	public void measureSize(DrawContext dc, Bounds rt) {
		// Grows rt to fit the widest and tallest label plus the extent gap, and each side only
		// ever grows through Math.max. When centered, the width side goes right or left by
		// placeRight and the height, through scale.computeSize, goes to both top and bottom;
		// otherwise the two roles swap.
		if (isActive && hasItems) {
			int extent = measureExtent(dc);
			Point2 w = context.acquireScratch();
			computeExtent(w);
			if (centered) {
				int len = mapIndex(w.x + extent);
				int offset = scale.computeSize(w.y);
				if (placeRight) {
					rt.right = Math.max(rt.right, len);
				} else {
					rt.left = Math.max(rt.left, len);
				}
				rt.bottom = Math.max(rt.bottom, offset);
				rt.top = Math.max(rt.top, offset);
			} else {
				int halo = scale.getOffset(w.x);
				int len = mapIndex(w.y + extent);
				if (placeRight) {
					rt.top = Math.max(rt.top, len);
				} else {
					rt.bottom = Math.max(rt.bottom, len);
				}
				rt.left = Math.max(rt.left, halo);
				rt.right = Math.max(rt.right, halo);
			}
			context.releaseScratch();
		}
	}

	/**
	 * Gap between the axis and its labels is 65% of the font size when centered and 80% otherwise,
	 * before scaling; a size of 20 gives 13 or 16 by integer division.
	 */
	public int measureExtent(DrawContext dc) {
		int thickness = getThickness();
		if (centered) {
			return dc.scaleSize(thickness * 65 / 100);
		} else {
			return dc.scaleSize(thickness * 80 / 100);
		}
	}

	public short getKindCode() {
		return spec.getXAxis().getFormat();
	}

	// series management
	public BoundsRect getItem(int index) {
		return (BoundsRect) getObject(index);
	}

	/**
	 * Length of the axis line along its direction: the hitArea height when flipped, the width
	 * otherwise.
	 */
	public int getItemCount() {
		return (flipped ? (hitArea.bottom - hitArea.top)
				: (hitArea.right - hitArea.left));
	}

	/**
	 * Collects the largest width and the largest height over all labels, which may come from
	 * different labels; with no labels pt becomes (0, 0).
	 */
	public void computeExtent(Point2 pt) {
		int maxLength = 0;
		int maxExtent = 0;
		for (int i = super.size; --i >= 0;) {
			BoundsRect rt = (BoundsRect) getObject(i);
			maxLength = Math.max(maxLength, rt.width);
			maxExtent = Math.max(maxExtent, rt.height);
		}

		pt.set(maxLength, maxExtent);
	}

	public int getLeftMarkerCount() {
		return leftMarkers.getSize();
	}

	public Bounds getLeftMarker(int index) {
		return leftMarkers.getPoint(index);
	}

	public int getCategoryCount() {
		return valueSeries.getSize();
	}

	public Bounds getCategory(int index) {
		return valueSeries.getPoint(index);
	}

	public int getRightMarkerCount() {
		return rightMarkers.getSize();
	}

	public Bounds getRightMarker(int index) {
		return rightMarkers.getPoint(index);
	}

	public int getTopMarkerCount() {
		return categorySeries.getSize();
	}

	public Bounds getTopMarker(int index) {
		return categorySeries.getPoint(index);
	}

	/**
	 * Marker length as a share of the font size: 30% for a vertical axis and 20% otherwise, so a
	 * size of 20 gives 6 or 4 before scaling.
	 */
	public int measureOffset(DrawContext dc, boolean axisIsVertical) {
		int thick = getThickness();
		return dc.scaleSize(((axisIsVertical) ? 30 : 20) * thick / 100);
	}

	// Event handling
	public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
		return null;
	}

	public void finish() {
	}

	// Utility
	public void refreshFlags() {
		// Cache flags
		isActive = spec.isDisplayed() && isClustered();
		hasData = isInteractive();
		hasItems = getKindCode() != 0;
		reversed = dataSource.isReversed();
		flipped = spec.isVertical();
		centered = isRightSided();
		stacked = isAnimated();
		placeRight = isVisibleBar();
		hasOverlap = isLabelled();
		labelsVisible = dataSource.showsLabels();
	}

	public void paintTitle(DrawContext dc)
	{
		// The axis font is set first so that scale.layout measures with it.
		applyFormat(dc);
		scale.layout(dc);
	}

	public void getExtentInto(int[] extObj) {
		extObj[0] = spec.getTypeCode();
		extObj[1] = spec.getIndexOfType();
	}

	public void paintAll(DrawContext dc)
	{
		// Segments are placed first, then the labels without drawing them, then the frame.
		paintLeftMarkers(dc);
		paintTopMarkers(dc);
		paintSeries(dc, false);
		frame.layout(dc);
	}

	public void paintSeries(DrawContext dc, boolean clipped)
	{
		if (isActive && hasItems) {
			applyFormat(dc);
			TextFormat style = getChartFormat().getTextStyle();
			// Rotated text goes to the subclass's paintLabels, and any other text goes to
			// paintPoints.
			if (style.isRotated()) {
				paintLabels(dc, style, clipped);
			} else {
				paintPoints(dc, style, clipped);
			}
		}
	}

	public void paintPoints(DrawContext dc, TextFormat format,
			boolean clipped) {
		int borderOffset;
		// Labels are moved in place; when clipped is true each one is also drawn through the scale
		// before it is moved.
		int thickness = measureExtent(dc);
		Point2 loc = context.acquireScratch();
		int step = scale.getCount();
		for (int i = 0; i < super.size; i++) {
			int index = i * step;
			BoundsRect item = getItem(i);
			if (clipped) {
				scale.drawItem(dc, format, item, index);
			}
			computeSlotAt(loc, index);
			int x = loc.x;
			int y = loc.y;
			// When centered, a label sits beside its slot point, right of it by thickness or left
			// of it by thickness plus its width, and is centered vertically. Otherwise it is
			// centered horizontally and sits above or below; a point at y 50 with thickness 16, a
			// label 10 high and placeRight gives 50 - 16 - 10 = 24.
			if (centered) {
				x = placeRight ? x + thickness
						: x - thickness - item.width;
				borderOffset = y - item.getHalfHeight();
			} else {
				x -= item.getHalfWidth();
				borderOffset = placeRight ? y - thickness - item.height
						: y + thickness;
			}
			item.setPosition(x, borderOffset);
		}
		context.releaseScratch();
	}

	public Object getTarget()
	{
		return spec;
	}

	// Properties
	public void applyFormat(Format format) throws F1Exception {
		spec.setFormat(format);
	}

	public Format getFormat() {
		return spec.toFormat();
	}

	public void setSpec(AxisObject spec) {
		// Caches the value source of the new spec and rebinds all four series; leftMarkers follow
		// the label format, rightMarkers the title format, and the other two take the spec itself.
		this.spec = spec;
		dataSource = spec.getValues();

		leftMarkers.setModel(this.spec.getLabelFormat());
		valueSeries.setModel(this.spec);
		rightMarkers.setModel(this.spec.getTitleFormat());
		categorySeries.setModel(this.spec);
	}

	public String getName() {
		return scale.getLabel();
	}

	public short getKind()
	{
		return 5;
	}

	ChartElement getChartFormat() {
		return spec.getTextProps();
	}

	public void addRegions(Rgn region) {
		ChartSelector.addRectMarkers(region, hitArea.left, hitArea.top, hitArea.right, hitArea.bottom, true, true);
	}

	public boolean isDraggable() {
		return false;
	}

	public boolean isSelectable() {
		return isActive;
	}

	/**
	 * Smallest gap between neighbouring labels, vertical when centered and horizontal otherwise.
	 * With three labels the pairs (1, 2) and then (0, 1) are checked, and with fewer than two
	 * labels Integer.MAX_VALUE is returned.
	 */
	int minSpacing() {
		int space = Integer.MAX_VALUE;
		boolean vert = centered;
		int i = super.size - 1;
		while (--i >= 0) {
			BoundsRect thisItem = getItem(i);
			BoundsRect nextItem = getItem(i + 1);
			int packed = 0;
			if (vert) {
				packed = thisItem.verticalGap(nextItem);
			} else {
				packed = thisItem.horizontalGap(nextItem);
			}
			space = Math.min(space, packed);
		}
		return space;
	}

	void updateOffsets(int length, int extent) {
		// Marker series get barCount entries per slot when their format is set, so length 5 with
		// two bars gives 10; the other two get length or extent entries only while active with
		// their axis visible, and zero otherwise.
		int barCount = getBarCount();
		leftMarkers.setCount(spec.getLabelFormat().isSet() ? length
				* barCount : 0);
		valueSeries.setCount((isActive && spec.getXAxis().isVisible()) ? length : 0);

		rightMarkers.setCount(spec.getTitleFormat().isSet() ? extent * barCount : 0);
		categorySeries.setCount((isActive && spec.getYAxis().isVisible()) ? extent : 0);
	}

	// Utility
	private int getThickness() {
		return getChartFormat().getTextObj().size;
	}

	private void applyFormat(DrawContext dc) {
		dc.setFont(this.getChartFormat().getTextObj());
	}

	private void paintLeftMarkers(DrawContext dc) {
		int barCount = getBarCount();
		// Per-bar count of entries: the first bar's segment for slot i goes to entry i and the
		// second bar's to entry leftCount + i.
		int leftCount = getLeftMarkerCount() / barCount;
		int catCount = getCategoryCount();

		boolean hasLeft = leftCount > 0;
		boolean hasCategory = catCount > 0;
		boolean isPaired = (barCount == 2);

		if (!hasLeft && !hasCategory) {
			return;
		}

		ChartItemSpec axis = this.spec.getXAxis();
		Point2 tmp1 = context.acquireScratch();
		Point2 tmp2 = context.acquireScratch();
		int inset = measureOffset(dc, true);
		short align = axis.getType();
		// Slot indexes advance by the data source level, so a level of 2 visits slots 0, 2, 4 and
		// so on.
		int spacing = this.dataSource.getLevel();
		// The loop runs over the longer of the two series, and each series is filled only when it
		// has entries.
		int count = Math.max(leftCount, catCount);

		for (int i = 0; i < count; i++) {
			int which = i * spacing;
			if (hasLeft) {
				computeSlot(tmp1, tmp2, which, true, true);
				getLeftMarker(i).set(tmp1.x, tmp1.y, tmp2.x, tmp2.y);

				if (isPaired) {
					computeSlot(tmp1, tmp2, which, false, true);
					getLeftMarker(leftCount + i).set(tmp1.x, tmp1.y, tmp2.x, tmp2.y);
				}
			}
			if (hasCategory) {
				computeSlotSide(tmp1, which, true);
				positionMarker(getCategory(i), tmp1, inset, align);
			}
		}
		// Both scratch points taken above are handed back together.
		context.releaseScratches(2);
	}

	private void paintTopMarkers(DrawContext dc) {
		int barCount = getBarCount();
		int rightCount = getRightMarkerCount() / barCount;
		int catCount = getTopMarkerCount();

		boolean hasRight = rightCount > 0;
		boolean hasCategory = catCount > 0;
		boolean isPaired = (barCount == 2);

		if (!hasCategory && !hasRight) {
			return;
		}

		ChartItemSpec axis = this.spec.getYAxis();
		Point2 tmp1 = context.acquireScratch();
		Point2 tmp2 = context.acquireScratch();

		int inset = this.measureOffset(dc, false);
		short align = axis.getType();
		int count = Math.max(rightCount, catCount);

		// Unlike paintLeftMarkers, slot indexes here advance one at a time, and the slot's false
		// end is used.
		for (int i = 0; i < count; i++) {
			if (hasRight) {
				this.computeSlot(tmp1, tmp2, i, true, false);
				getRightMarker(i).set(tmp1.x, tmp1.y, tmp2.x, tmp2.y);

				if (isPaired) {
					computeSlot(tmp1, tmp2, i, false, false);
					getRightMarker(rightCount + i).set(tmp1.x, tmp1.y, tmp2.x, tmp2.y);
				}
			}
			if (hasCategory) {
				computeSlotSide(tmp1, i, false);
				positionMarker(getTopMarker(i), tmp1, inset, align);
			}
		}
		context.releaseScratches(2);
	}

	/**
	 * Turns a slot point into a segment of length olevel, along x when centered and along y
	 * otherwise. Align 1 and 2 extend to opposite sides and stacked swaps those sides, align 3
	 * extends both ways, and any other value leaves a zero-length segment; centered with align 3,
	 * x 40 and olevel 6 gives 34 to 46.
	 */
	private void positionMarker(Bounds marker, Point2 tmp, int olevel, int align) {
		int x = tmp.x;
		int y = tmp.y;
		int endX = x;
		int endY = y;
		if (centered) {
			switch (align) {
				case 1 :
					if (stacked) {
						x -= olevel;
					} else {
						endX += olevel;
					}
					break;
				case 2 :
					if (stacked) {
						endX += olevel;
					} else {
						x -= olevel;
					}
					break;
				case 3 :
					x -= olevel;
					endX += olevel;
					break;
			}
		} else {
			switch (align) {
				case 1 :
					if (stacked) {
						endY += olevel;
					} else {
						y -= olevel;
					}
					break;
				case 2 :
					if (stacked) {
						y -= olevel;
					} else {
						endY += olevel;
					}
					break;
				case 3 :
					y -= olevel;
					endY += olevel;
					break;
			}
		}
		marker.set(x, y, endX, endY);
	}

}
