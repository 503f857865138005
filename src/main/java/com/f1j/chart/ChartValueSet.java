/*
 * Contract for a formatted part that can be shown. isVisible is just isSet and setFormat is just
 * load, so implementers define only the abstract methods.
 */
package com.f1j.chart;

import com.f1j.paint.PaintFormat;
import com.calnodor.util.F1Exception;

public abstract interface ChartValueSet {
	public abstract PaintFormat getFormat();

	public abstract boolean isSet();

	public abstract void load(Format format) throws F1Exception;

	public abstract void setVisible(boolean visible);

	public abstract Format toFormat();

	public default boolean isVisible() {
		return isSet();
	}

	public default void setFormat(Format format) throws F1Exception {
		load(format);
	}
}
