package com.f1j.chart;

/**
 * Axis with no depth, no stacking and no lock.
 */
public class ChartModelDefault extends ChartAxis {
	ChartModelDefault(ChartData data) {
		super(data);
	}

	public int getDepth() {
		return 0;
	}

	public short getDefaultFormat() {
		return 2;
	}

	public boolean isStacked() {
		return false;
	}

	@Override
	public void ensureValues() {
		// Keeps the existing scale unless it is missing or fails hasValidScale.
		if (values == null || !isPieKind()) {
			values = new DivisionScale(this);
		}
	}

	public boolean isLocked() {
		return false;
	}

	public int getIndexOfType() {
		return 0;
	}

	/** The series axis, type 2 in getObject. */
	public short getTypeCode() {
		return 2;
	}

	/** With no depth the axis has no items to show. */
	public boolean hasNoItems() {
		return getDepth() == 0;
	}
}
