package com.f1j.chart;

import com.f1j.paint.PaintFormat;
import com.calnodor.util.BasicLocaleInfo;

/**
 * Paint format with a style code, which initialize resets to 3.
 */
public class ChartStyle extends PaintFormat {
	public short style;

	public short getStyle() {
		return this.style;
	}

	public void initialize(BasicLocaleInfo info) {
		super.initialize(info);
		this.localeInitialized = true;
		this.style = 3;
	}

	/**
	 * Does nothing here; setStyle calls it only when the style actually changes.
	 */
	public void notifyChanged() {
	}

	public void setStyle(short style) {
		if (this.style != style) {
			this.style = style;
			notifyChanged();
		}
	}
}
