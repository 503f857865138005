/*
 * Declares the axis item accessors and adds default aliases over them: style maps to type, length
 * to index and label position to format, so each alias validates and notifies exactly as the
 * setter it calls.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;

public abstract interface ChartItemSpec {
	public abstract short getFormat();

	public abstract int getIndex();

	public abstract short getType();

	public abstract boolean isVisible();

	public abstract void setFormat(short format) throws F1Exception;

	public abstract void setIndex(int index) throws F1Exception;

	public abstract void setType(short type) throws F1Exception;

	/** The tick mark style; 0 hides the marks. */
	public default short getStyle() {
		return getType();
	}

	public default void setStyle(short style) throws F1Exception {
		setType(style);
	}

	public default int getLength() {
		return getIndex();
	}

	public default void setLength(int length) throws F1Exception {
		setIndex(length);
	}

	/** Where the tick labels go. */
	public default short getLabelPosition() {
		return getFormat();
	}

	public default void setLabelPosition(short position) throws F1Exception {
		setFormat(position);
	}
}
