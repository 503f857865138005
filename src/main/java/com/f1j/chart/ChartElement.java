/*
 * Contract for a formatted chart text element. It adds font, color source index, layout flags,
 * alignment, availability and shown state to ChartOptions. ChartAxisData implements it.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.TextFormat;
import com.calnodor.util.FormatBuffer;

public abstract interface ChartElement extends ChartOptions {
	public abstract FormatBuffer appendTo(FormatBuffer buffer);

	public abstract Font2 getTextObj();

	public abstract int getSourceIndex();

	public abstract ChartLayout getStyleFlags();

	public abstract TextFormat getTextStyle();

	public abstract boolean isAvailable();

	public abstract boolean isShown();

	public abstract ChartLayout getLayout();
}
