package com.f1j.chart;

/**
 * Axis with no depth, no stacking and no lock.
 */
public class ChartModelDefault extends ChartAxis {
	ChartModelDefault(ChartData data) {
		super(data);
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public short getDefaultFormat() {
		return 2;
	}

	@Override
	public boolean isStacked() {
		return false;
	}

	@Override
	public void initRenderer() {
		// Keeps the existing scale unless it is missing or fails hasValidScale.
		if (scale == null || !hasValidScale()) {
			scale = new DivisionScale(this);
		}
	}

	@Override
	public boolean isLocked() {
		return false;
	}
}
