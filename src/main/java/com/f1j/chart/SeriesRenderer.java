/*
 * Converts values of a data series to pixels inside its hit area and lays out one text box per
 * shown label. Sizes, extents and painting are delegated to the series it wraps. layout relies on
 * ensureSize to match the series' box list to the label count before drawItem sizes each box.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Bounds2;
import com.f1j.paint.TextFormat;
import com.f1j.paint.Point2;
import com.calnodor.util.Obj;

/**
 * Maps series values to pixel positions within the bounds of a data series.
 */
public abstract class SeriesRenderer extends Obj {
	ChartDataSeries series;
	
	SeriesRenderer( ChartDataSeries series ) {
		this.series = series;
	}

	abstract int computeSize(int pitch);

	abstract void paintSeries(DrawContext dc);

	abstract int getCount();

	abstract String getLabel();

	abstract void paintLabels(DrawContext dc, TextFormat tf, BoundsRect bounds, int pitch);
	
	int getOffset(int pitch) {
		return series.labelsVisible ? 0 : pitch / 2;
	}

	int getLength() {
		return series.getItemCount();
	}
	
	void setExtent(Point2 p) {
		series.computeExtent(p);
	}

	int getThickness() {
		return series.minSpacing();
	}

	int computeSpan(double value) {
		// Pixel width of one unit, taken as the distance between a value and the next.
		return Math.abs( valueToPixel(value + 1.0D) - valueToPixel(value) );
	}

	int valueToPixel(double value) {
		Bounds2 b = getBounds();
		int extent = getScale().getFormatIndex();
		
		// Scales value by the series length over the scale's index, with rounding. Example: value
		// 2, length 100 and index 8 give (200 + 4) / 8, truncated to 25.
		int length = (int) ( (value * getLength() + extent / 2) / extent );
		
		// Centered series run vertically from the bottom, or from the top when reversed. Other
		// series run horizontally from the left, or from the right when reversed.
		if (series.centered) {
			return series.reversed ? b.top + length : b.bottom - length; 
		} else {
			return series.reversed ? b.right - length : b.left + length; 
		}
	}

	ChartRenderer getChart() {
		return series.context;
	}

	SeriesHost getChartOptions() {
		return series.context.getPlotView();
	}
	
	AxisScaleObject getScale() {
		return series.dataSource;
	}
	
	Bounds2 getBounds() {
		return series.hitArea;
	}
	
	void updateOffsets(int vb, int te) {
		series.updateOffsets(vb, te);
	}
	
	void measureOffset(DrawContext dc, boolean forSelect) {
		series.paintSeries(dc, forSelect);
	}
	
	/**
	 * Makes one label box per shown value and sizes each to its text; one label is shown every
	 * getCount values.
	 */
	void layout(DrawContext dc) {
		int step = Math.max(getCount(), 1);
		// Ceiling division: 10 values with a step of 3 give 4 labels, at indexes 0, 3, 6 and 9.
		int count = (getScale().getLength() + step - 1) / step;
		ensureSize(count);
		for (int i = 0; i < count; i++) {
			drawItem(dc, null, series.getItem(i), i * step);
		}
	}

	/**
	 * Sizes item to the text of value index.
	 */
	void drawItem(DrawContext dc, TextFormat tf, BoundsRect item, int index) {
		String text = getScale().formatItem(index, getChart().getFormatBuffer()).toString();
		item.setSize(dc.measureString(text), dc.getTextHeight());
	}

	void ensureSize(int dataLength) {
		int oldSize = series.getSize();
		
		if (oldSize != dataLength) {
			series.setSize(dataLength, false);
			for (int i=oldSize; i<dataLength; i++) {
				series.setObject(i, new BoundsRect());
			}
		}
	}
	
}
