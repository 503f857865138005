/*
 * Axis group of type code 1 that owns a linear value scale, a style index checked as a percent and
 * an autoScaled flag. It adds these three fields to the copy, clone and format reset of ChartAxis.
 * Each setter calls requestUpdate only when its value changes. Its index is its position in the
 * owner's group list.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class AxisGroup extends ChartAxis {
	public int styleIndex;
	public boolean autoScaled;
	/** Where the axis is placed against the plot, as stored in the file. */
	public short placement;

	AxisGroup(ChartData chart) {
		super(chart);
	}

	public void copy(Obj other, CopyInfo info) throws F1Exception {
		super.copy(other, info);
		AxisGroup copied = (AxisGroup) other;
		this.autoScaled = copied.autoScaled;
		this.styleIndex = copied.styleIndex;
		this.placement = copied.placement;
	}

	public Obj clone(CopyInfo info) throws F1Exception {
		// The new group is built on the chart data taken from the copy info's sheet, and then all
		// state is copied from this one.
		ChartCopyInfo copy = (ChartCopyInfo) info;
		AxisGroup newObj = new AxisGroup(copy.sheet.series);
		newObj.copy(this, info);
		return newObj;
	}

	public void ensureValues() {
		// The null test must come first because isLineKind reads values.getKind(). The ChartAxis
		// constructor calls this while values is still null, so a fresh group always starts with a
		// linear scale.
		if ((this.values == null) || (!isLineKind())) {
			this.values = new LinearAxisScale(this);
		}
	}

	public int getIndexOfType() {
		// Found by searching the owner's group list on each call, not stored.
		return this.owner.groupList.find(this);
	}

	public int getSeriesCount() throws F1Exception {
		return this.styleIndex;
	}

	public short getTypeCode() {
		return 1;
	}

	public boolean isAutoScaled() throws F1Exception {
		return this.autoScaled;
	}

	public int getLevelCount() {
		return this.styleIndex;
	}

	public boolean isRenderable() {
		return this.autoScaled;
	}

	public boolean hasNoItems() {
		return this.owner.supportsGroups();
	}

	public boolean isSet() {
		boolean result = super.isSet();
		if (result) {
			int typeIndex = getIndexOfType();
			// The second group counts as set only while the owner reports more than one axis
			// group. For example, with a count of 1 the test 1 > 1 fails and the group is not set.
			if (typeIndex == 1) {
				result = this.owner.getAxisGroupCount() > typeIndex;
			}
		}
		return result;
	}

	public void setIndexValue(int value) throws F1Exception {
		if (!ChartDefaults.isValidPercent(value)) {
			Obj.throwF1BadArgument();
		}
		// An unchanged value sends nothing. A change calls requestUpdate(false), so ChartAxis
		// sends dirty mask 3.
		if (this.styleIndex != value) {
			this.styleIndex = value;
			requestUpdate(false);
		}
	}

	public void setAutoScaled(boolean state) throws F1Exception {
		if (this.autoScaled != state) {
			this.autoScaled = state;
			requestUpdate(true);
		}
	}

	void resetFormat() {
		super.resetFormat();
		this.autoScaled = true;
		this.styleIndex = 1;
	}
}
