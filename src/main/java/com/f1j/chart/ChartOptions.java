/*
 * Shared contract for formattable chart parts: data source, format, font spec, border, shadow, and
 * whether the part can be resized or moved. ChartElement extends it with text properties.
 */
package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.LineStyle;
import com.f1j.paint.PenStyle;
import com.calnodor.util.F1Exception;

public abstract interface ChartOptions {
	public abstract ClipHelper getDataSource();

	public abstract Format getFormat();

	public abstract PenStyle getFontSpec();

	public abstract boolean isFormatLinked();

	public abstract void setFormat(Format format) throws F1Exception;

	public abstract LineStyle getBorder();

	public abstract boolean hasShadow();

	public abstract void setResizable(boolean resizable);

	public abstract void setMovable(boolean movable);
}
