/*
 * Contract for a chart axis: its type code and index, text and title formats, two tick item specs,
 * label and title value sets, and its scale. The default methods only forward alternate names to
 * the abstract accessors. An implementer therefore supplies the abstract methods, and every alias
 * follows them.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;

public abstract interface AxisObject extends ChartValueSet {
	public abstract short getTypeCode();

	public abstract boolean isAutoScaled() throws F1Exception;

	public abstract boolean isRenderable();

	public abstract int getIndexOfType();

	public abstract ChartElement getTextProps();

	public abstract boolean isLineKind();

	public abstract boolean hasNoItems();

	public abstract int getSeriesCount() throws F1Exception;

	public abstract int getLevelCount();

	public abstract ChartValueSet getLabelFormat();

	public abstract ChartValueSet getTitleFormat();

	public abstract ChartItemSpec getXAxis();

	public abstract ChartItemSpec getYAxis();

	public abstract AxisScaleObject getValues();

	/** True when this axis runs up the page rather than across it. */
	public abstract boolean isVertical();

	public abstract ChartTextObject getTitle();

	public abstract void setIndexValue(int value) throws F1Exception;

	public abstract void setKindCode(short kind) throws F1Exception;

	public abstract void setAutoScaled(boolean state)
			throws F1Exception;

	/** The major tick marks. */
	public default ChartItemSpec getMajorTicks() {
		// The major and minor ticks map onto the x and y item specs, in that order.
		return getXAxis();
	}

	public default ChartItemSpec getMinorTicks() {
		return getYAxis();
	}

	/** The major grid lines. */
	public default ChartValueSet getMajorGrid() {
		// The major and minor grids map onto the label and title value sets, in that order.
		return getLabelFormat();
	}

	public default ChartValueSet getMinorGrid() {
		return getTitleFormat();
	}

	public default AxisScaleObject getScale() {
		return getValues();
	}

	public abstract void load(Format format) throws F1Exception;

	/**
	 * setFormat and load are the same operation here, so overriding load alone changes both.
	 */
	public default void setFormat(Format format) throws F1Exception {
		load(format);
	}

	/** An axis that is drawn. */
	public default boolean isVisible() {
		// Both visibility aliases reduce to isRenderable.
		return isRenderable();
	}

	public default boolean isDisplayed() {
		return isRenderable();
	}
}
