/*
 * Contract for an axis scale: its stored items and their formatting, a stored value and flags, the
 * crossing point, units and settings that only some scale kinds have. A scale is expected to throw
 * the invalid-object-type error from any getter or setter its kind lacks, as the tick-frequency
 * defaults here do. The default methods forward alternate names to the abstract core, so crossing
 * and count aliases follow getValue, isActive, isEnabled and getLength. ChartElement2 overrides
 * the crossing aliases to use fields of its own instead.
 */
package com.f1j.chart;

import com.calnodor.util.Cell;
import com.calnodor.util.DoubleList;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;

public abstract interface AxisScaleObject {
	public abstract boolean isDefined();

	public abstract short getStyleCode() throws F1Exception;

	public abstract int getMarkerSize() throws F1Exception;

	public abstract double getValue();

	public abstract double getDefaultValue();

	public abstract int getLineWidth() throws F1Exception;

	public abstract int getDefaultCount();

	public abstract int getFillPattern() throws F1Exception;

	public abstract int getFormatIndex();

	public abstract double getMinValue() throws F1Exception;

	public abstract double getMaxValue() throws F1Exception;

	public abstract double getScale() throws F1Exception;

	public abstract double getOpacity() throws F1Exception;

	public abstract int getPosition() throws F1Exception;

	public abstract DoubleList getDefaultBorder();

	public abstract double scaleValue(double value, boolean state);

	public abstract int getAlignment() throws F1Exception;

	public abstract int getLevel();

	public abstract short getKind();

	public abstract Cell getItem(int index);

	public abstract int getLength();

	public abstract boolean isBold() throws F1Exception;

	public abstract boolean isActive();

	public abstract boolean isItalic() throws F1Exception;

	public abstract boolean isUnderlined() throws F1Exception;

	public abstract boolean isStrikethrough() throws F1Exception;

	public abstract boolean isShadowed() throws F1Exception;

	public abstract boolean isNumeric();

	public abstract boolean isRounded() throws F1Exception;

	public abstract boolean isEnabled();

	public abstract boolean isDashed() throws F1Exception;

	public abstract boolean isHighlighted();

	/** True when the axis this scale belongs to shows its tick labels. */
	public abstract boolean showsLabels();

	public abstract void setAutoScale(boolean state) throws F1Exception;

	public abstract void setInverted(boolean state) throws F1Exception;

	public abstract void setLogScale(boolean state) throws F1Exception;

	public abstract void setReversed(boolean state) throws F1Exception;

	public abstract void setStacked(boolean state) throws F1Exception;

	public abstract void setStyleWithIndex(short style, int index)
			throws F1Exception;

	public abstract void setSmooth(boolean state) throws F1Exception;

	public abstract void setEnabled(boolean state);

	public abstract void setValueAndActive(double newValue,
			boolean state) throws F1Exception;

	public abstract void setLineWidth(int width) throws F1Exception;

	public abstract void setFilled(boolean state) throws F1Exception;

	public abstract void setFillPattern(int pattern) throws F1Exception;

	public abstract void setOpacity(double value) throws F1Exception;

	public abstract void setPosition(int position) throws F1Exception;

	public abstract void setScale(double newScale) throws F1Exception;

	public abstract void setRange(double lower, double upper)
			throws F1Exception;

	public abstract void setHighlighted(boolean state);

	public abstract void setAlignment(int alignment) throws F1Exception;

	/**
	 * ChartElement2 implements these four hooks as empty methods, so only a subclass that
	 * overrides them reacts.
	 */
	public abstract void onAttached();

	public abstract void onDetached();

	public abstract void onIndexChanged(int newIndex);

	public abstract void onIndexRemoved(int index);

	/**
	 * ChartElement2 formats the item at index through the chart model and returns the buffer that
	 * formatValue gives back.
	 */
	public abstract FormatBuffer formatItem(int index,
			FormatBuffer buffer);

	/** The crossing axis meets this scale between categories. */
	public abstract boolean isCrossBetween();

	public abstract void setCrossBetween(boolean state);

	/** The scale type: the kind of scale object. */
	public default short getScaleType() {
		// A plain rename of getKind.
		return getKind();
	}

	/** The number of values along the scale. */
	public default int getValueCount() {
		return getLength();
	}

	/** Values run in reverse order along the axis. */
	public default boolean isReversed() {
		return isHighlighted();
	}

	/** The other axis crosses at the maximum. */
	public default boolean crossesAtMaximum() {
		// Goes through isCrossMax, so overriding isCrossMax changes both. ChartElement2 answers
		// from its crossesAtMax field.
		return isCrossMax();
	}

	public default boolean isCrossMax() {
		// By default, cross-at-maximum is tied to the enabled flag. ChartElement2 replaces this
		// with crossesAtMax, so there the enabled flag and the crossing setting stay separate.
		return isEnabled();
	}

	public default void setCrossMax(boolean crossMax) {
		setEnabled(crossMax);
	}

	/** Where the other axis crosses. */
	public default double getIntersection() {
		// By default this reads the stored value. ChartElement2 returns baseValue instead.
		return getValue();
	}

	public default boolean isAutomaticIntersection() {
		// By default this reads the active flag. ChartElement2 returns autoBase instead.
		return isActive();
	}

	// Scale settings; a scale without the setting throws an invalid object type error.
	public abstract double getMajorUnit() throws F1Exception;

	public abstract void setMajorUnit(double value) throws F1Exception;

	public abstract double getMinorUnit() throws F1Exception;

	public abstract void setMinorUnit(double value) throws F1Exception;

	public abstract double getMaximum() throws F1Exception;

	public abstract double getMinimum() throws F1Exception;

	public abstract boolean isAutoMaximum() throws F1Exception;

	public abstract void setAutoMaximum(boolean value) throws F1Exception;

	public abstract boolean isAutoMinimum() throws F1Exception;

	public abstract void setAutoMinimum(boolean value) throws F1Exception;

	public abstract boolean isAutoMajorUnit() throws F1Exception;

	public abstract void setAutoMajorUnit(boolean value) throws F1Exception;

	public abstract boolean isAutoMinorUnit() throws F1Exception;

	public abstract void setAutoMinorUnit(boolean value) throws F1Exception;

	public abstract boolean isAutomatic() throws F1Exception;

	public abstract void setAutomatic(boolean value) throws F1Exception;

	public abstract boolean isLogarithmic() throws F1Exception;

	public abstract void setLogarithmic(boolean value) throws F1Exception;

	public abstract short getUnit() throws F1Exception;

	public abstract int getUnitInterval() throws F1Exception;

	public abstract void setUnitAndInterval(short unit, int interval) throws F1Exception;

	public abstract int getMajorDivisions() throws F1Exception;

	public abstract void setMajorDivisions(int count) throws F1Exception;

	public abstract int getMinorDivisions() throws F1Exception;

	public abstract void setMinorDivisions(int count) throws F1Exception;

	public default void setValueRange(double lower, double upper) throws F1Exception {
		// A plain rename of setRange. ChartElement2's setRange throws invalid object type unless a
		// subclass overrides it.
		setRange(lower, upper);
	}

	/** Where the other axis crosses, and whether that place is automatic. */
	public default void setIntersection(double value, boolean automatic) throws F1Exception {
		// By default the crossing is stored in value and active. ChartElement2 overrides this to
		// write baseValue and autoBase through setBaseValue.
		setValueAndActive(value, automatic);
	}

	/** Categories between tick marks; a category scale overrides this. */
	public default int getTickFrequency() throws F1Exception {
		// The Int helper exists only to satisfy the return type, because the call throws.
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public default void setTickFrequency(int n) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	/** Categories between tick labels; a category scale overrides this. */
	public default int getTickLabelFrequency() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public default void setTickLabelFrequency(int n) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}
}
