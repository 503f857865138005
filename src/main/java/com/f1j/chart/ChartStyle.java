/*
 * Adds page setup settings to a paint format. initialize sets their defaults after the base class,
 * and copyFrom copies every field after the base copy, including the locale flag. The plain
 * setters store their value with no notification; only setStyle calls notifyChanged, and only on a
 * real change.
 */
package com.f1j.chart;

import com.f1j.paint.PaintFormat;
import com.calnodor.util.BasicLocaleInfo;

public class ChartStyle extends PaintFormat {
	public short style;
	public boolean horizontallyCentered;
	public boolean verticallyCentered;
	public boolean landscape;
	public boolean noColor;
	public short paperSize;
	public int scale;
	public double leftMargin;
	public double rightMargin;
	public double topMargin;
	public double bottomMargin;

	public short getStyle() {
		return this.style;
	}

	/**
	 * Defaults are style 3, no centring, not landscape, noColor off, paper size 1, scale 100, left
	 * and right margins 0.75 and top and bottom 1.0; the locale flag is set so it reads as
	 * initialized.
	 */
	public void initialize(BasicLocaleInfo info) {
		super.initialize(info);
		this.localeInitialized = true;
		this.style = 3;
		this.horizontallyCentered = false;
		this.verticallyCentered = false;
		this.landscape = false;
		this.noColor = false;
		this.paperSize = 1;
		this.scale = 100;
		this.leftMargin = this.rightMargin = 0.75;
		this.topMargin = this.bottomMargin = 1.0;
	}

	/**
	 * Calls the base copy first, then copies the locale flag and every page field.
	 */
	public void copyFrom(ChartStyle other) {
		super.copyFrom(other);
		this.localeInitialized = other.localeInitialized;
		this.style = other.style;
		this.horizontallyCentered = other.horizontallyCentered;
		this.verticallyCentered = other.verticallyCentered;
		this.landscape = other.landscape;
		this.noColor = other.noColor;
		this.paperSize = other.paperSize;
		this.scale = other.scale;
		this.leftMargin = other.leftMargin;
		this.rightMargin = other.rightMargin;
		this.topMargin = other.topMargin;
		this.bottomMargin = other.bottomMargin;
	}

	public boolean isHCenter() { return this.horizontallyCentered; }

	public void setHCenter(boolean center) { this.horizontallyCentered = center; }

	public boolean isVCenter() { return this.verticallyCentered; }

	public void setVCenter(boolean center) { this.verticallyCentered = center; }

	public boolean isLandscape() { return this.landscape; }

	public void setLandscape(boolean landscape) { this.landscape = landscape; }

	public boolean isNoColor() { return this.noColor; }

	public void setNoColor(boolean noColor) { this.noColor = noColor; }

	public short getPaperSize() { return this.paperSize; }

	public void setPaperSize(short paperSize) { this.paperSize = paperSize; }

	public int getScale() { return this.scale; }

	public void setScale(int scale) { this.scale = scale; }

	public double getLeftMargin() { return this.leftMargin; }

	public void setLeftMargin(double margin) { this.leftMargin = margin; }

	public double getRightMargin() { return this.rightMargin; }

	public void setRightMargin(double margin) { this.rightMargin = margin; }

	public double getTopMargin() { return this.topMargin; }

	public void setTopMargin(double margin) { this.topMargin = margin; }

	public double getBottomMargin() { return this.bottomMargin; }

	public void setBottomMargin(double margin) { this.bottomMargin = margin; }

	/**
	 * Empty here, so setStyle's change notice has no effect unless a subclass overrides it.
	 */
	public void notifyChanged() {
	}

	/**
	 * Skips notification when the style is unchanged.
	 */
	public void setStyle(short style) {
		if (this.style != style) {
			this.style = style;
			notifyChanged();
		}
	}
}
