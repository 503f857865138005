/*
 * Declares the series operations a chart exposes and adds default aliases over them: type names
 * map to the kind code, Y axis index to the axis index, trend line removal to removePoint, and
 * format get and set to createFormat and applyFormat. The aliases add no checks of their own.
 */
package com.f1j.chart;

import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

public abstract interface ChartSeriesSpec {
	public abstract int addPoint() throws F1Exception;

	public abstract boolean isKindAllowed(short kind);

	public abstract double getTotal();

	public abstract int getFlags();

	public abstract ChartOptions getOptions();

	public abstract DataLabelProps getDataLabelProps();

	public abstract SeriesInterface getSeriesAt(int index);

	public abstract int getSize3();

	public abstract String[] getNames();

	public abstract Format createFormat();

	public abstract int getKind();

	public abstract String getTitle();

	public abstract int getPosition();

	public abstract Array getVisiblePoints();

	public abstract PointList buildValues();

	public abstract short getKindCode();

	public abstract LabelSpec getPointSpec(int index);

	public abstract int getPointCount();

	public abstract int getEditablePointCount();

	public abstract int getAxisIndex();

	public abstract int getSeriesIndex();

	public abstract boolean isSelected();

	public abstract boolean isHidden();

	public abstract boolean isBar();

	public abstract void removePoint(int index) throws F1Exception;

	public abstract void setSelected(boolean selected);

	public abstract void applyFormat(Format format) throws F1Exception;

	public abstract void setHidden(boolean hidden);

	public abstract void setPosition(int index) throws F1Exception;

	public abstract void setKind(short kind);

	public abstract void setAxisIndex(int axisIndex) throws F1Exception;

	/** The series type code. */
	public default short getType() {
		return getKindCode();
	}

	public default short getSeriesType() {
		return getKindCode();
	}

	/**
	 * In ChartSeries2 setKind ignores disallowed kinds without an error, and so does this.
	 */
	public default void setSeriesType(short type) {
		setKind(type);
	}

	/** The index of the axis group the series is plotted on. */
	public default int getIndex() {
		return getAxisIndex();
	}

	public default int getYAxisIndex() {
		return getAxisIndex();
	}

	public default void setYAxisIndex(int axisIndex) throws F1Exception {
		setAxisIndex(axisIndex);
	}

	/**
	 * Shares removePoint's range check and events.
	 */
	public default void removeTrendLine(int index) throws F1Exception {
		removePoint(index);
	}

	public default String[] getDataPointNames() {
		return getNames();
	}

	public default Format getFormat() {
		return createFormat();
	}

	public default void setFormat(Format format) throws F1Exception {
		applyFormat(format);
	}

	public default DataLabelProps getDataLabel() {
		return getDataLabelProps();
	}

	/**
	 * Creates a new format through createFormat on each call and wraps it in a new
	 * SeriesAppearance.
	 */
	public default SeriesAppearance getAppearance() {
		return new SeriesAppearance(getFormat());
	}

	/** The automatic colour of a series follows its index. */
	public default int getColorIndex() {
		// In ChartSeries2 getFlags passes the series index and its displayed state to the palette
		// colour lookup.
		return getFlags();
	}
}
