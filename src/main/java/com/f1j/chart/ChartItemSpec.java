package com.f1j.chart;

import com.calnodor.util.F1Exception;

/**
 * Read and write access to one axis item; each setter rejects out-of-range values with
 * F1Exception.
 */
public abstract interface ChartItemSpec {
	public abstract short getFormat();

	public abstract int getIndex();

	public abstract short getType();

	public abstract boolean isVisible();

	public abstract void setFormat(short format) throws F1Exception;

	public abstract void setIndex(int index) throws F1Exception;

	public abstract void setType(short type) throws F1Exception;
}
