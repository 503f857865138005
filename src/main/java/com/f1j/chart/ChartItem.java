/*
 * Holds one axis item's type, index and format, with setters that validate through ChartDefaults,
 * store only real changes and then ask the owning axis values to update, passing true for format
 * and false otherwise. Visibility needs a nonzero type and either being the axis's active item or
 * the axis showing all items.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ChartItem extends Obj implements ChartItemSpec {
	private ChartAxis owner;
	public short type;
	public short format;
	public int index;

	ChartItem(ChartAxis axis) {
		this.owner = axis;
	}

	/**
	 * Copies the three values but keeps this item's own owner and sends no update.
	 */
	public void copyFrom(ChartItem item) {
		this.index = item.index;
		this.type = item.type;
		this.format = item.format;
	}

	public short getFormat() {
		return this.format;
	}

	public int getIndex() {
		return this.index;
	}

	public short getType() {
		return this.type;
	}

	public boolean isVisible() {
		return (this.type != 0)
				&& ((this == this.owner.activeItem) || (this.owner.showsAllItems()));
	}

	public void setFormat(short format) throws F1Exception {
		if (!ChartDefaults.isValidDirection(format)) {
			throwF1BadArgument();
		}
		if (this.format != format) {
			this.format = format;
			markChanged(true);
		}
	}

	public void setIndex(int index) throws F1Exception {
		if (!ChartDefaults.isValidTimeOfDay(index)) {
			throwF1BadArgument();
		}
		if (this.index != index) {
			this.index = index;
			markChanged(false);
		}
	}

	public void setType(short type) throws F1Exception {
		if (!ChartDefaults.isValidAlignment(type)) {
			throwF1BadArgument();
		}
		if (this.type != type) {
			this.type = type;
			markChanged(false);
		}
	}

	/**
	 * Sets values without validation or an update request, and starts the format at 3.
	 */
	void init(short type, int index) {
		this.type = type;
		this.index = index;
		this.format = 3;
	}

	void markChanged(boolean format) {
		this.owner.values.requestUpdate(format);
	}
}
