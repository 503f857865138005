/*
 * Plain holder of chart-wide defaults for gap, spacing, padding, sizes and a few flags. The
 * constructor only records the owning chart and leaves every field at its Java default.
 * applyDefaults must be called to load the starting values, and copy transfers every public field
 * from another instance.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ChartAttributes extends Obj
	implements ChartDefaultsMarker {
	public int defaultGap;
	public int defaultSpacing;
	public int defaultPadding;
	public int defaultSize;
	public int defaultMaxSize;
	public int defaultMinSize;
	public boolean defaultShowGrid;
	public boolean defaultBold;
	public boolean defaultVisible;
	public boolean defaultAutoFit;
	public boolean defaultRounded;
	private ChartData owner;

	public ChartAttributes(ChartData chart) {
		this.owner = chart;
	}

	public void copy(Obj other, CopyInfo info) throws F1Exception {
		// copy leaves owner untouched, so a copy stays tied to the chart it was built for.
		ChartAttributes source = (ChartAttributes) other;
		this.defaultGap = source.defaultGap;
		this.defaultSpacing = source.defaultSpacing;
		this.defaultPadding = source.defaultPadding;
		this.defaultSize = source.defaultSize;
		this.defaultMaxSize = source.defaultMaxSize;
		this.defaultMinSize = source.defaultMinSize;
		this.defaultShowGrid = source.defaultShowGrid;
		this.defaultBold = source.defaultBold;
		this.defaultVisible = source.defaultVisible;
		this.defaultAutoFit = source.defaultAutoFit;
		this.defaultRounded = source.defaultRounded;
	}

	void applyDefaults() {
		this.defaultPadding = 30;
		this.defaultSpacing = 15;
		this.defaultGap = 20;
		this.defaultMaxSize = 100;
		this.defaultMinSize = 100;
		this.defaultSize = 100;
		this.defaultShowGrid = false;
		this.defaultBold = false;
		this.defaultVisible = true;
		this.defaultAutoFit = false;
		this.defaultRounded = true;
	}
}
