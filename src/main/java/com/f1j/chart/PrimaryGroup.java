/*
 * The category axis. It has type code 0, always index 0, and a manual-division scale by default.
 * setKindCode switches the scale between kinds 0 and 2 outside bubble and scatter charts. onReset
 * forces a linear scale for those charts.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class PrimaryGroup extends ChartAxis {
	PrimaryGroup(ChartData chart) {
		super(chart);
	}

	public void ensureValues() {
		if ((this.values == null) || (!isBarKind())) {
			this.values = new ManualDivisionScale(this);
		}
	}

	public int getIndexOfType() {
		return 0;
	}

	public boolean hasNoItems() {
		return !this.owner.supportsGroups();
	}

	public short getTypeCode() {
		return 0;
	}

	public void setKindCode(short kind) throws F1Exception {
		if (getContext().isBubbleOrScatter()) {
			Obj.throwF1InvalidObjectType();
		}
		// Bubble and scatter charts reject any change first. After that only kinds 0 and 2 pass,
		// so kind 1, for example, throws a bad argument.
		if ((kind != 0) && (kind != 2)) {
			Obj.throwF1BadArgument();
		}
		if (this.values.getKind() != kind) {
			// After the swap, the new scale is initialized and the owner's axis groups are
			// refreshed before the full update is requested.
			setKind(kind);
			this.values.initialize();
			this.owner.refreshAxisGroups();
			requestUpdate(true);
		}
	}

	void onReset() {
		// Outside bubble and scatter charts, a linear scale goes back to kind 0.
		if (getContext().isBubbleOrScatter())
			setKind((short) 1);
		else if (isLineKind())
			setKind((short) 0);
	}
}
