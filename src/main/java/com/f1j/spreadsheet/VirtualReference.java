/*
 * Reference that can be rebuilt over new ranges and resolved against a name source.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CellReference;

public interface VirtualReference {
	public VirtualReference withRanges(NameExpression rangeList);

	public CellReference resolve(NameSource nameSource);

	public CellReference resolveAlt(NameSource nameSource);
}
