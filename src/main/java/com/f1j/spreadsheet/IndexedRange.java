/*
 * Range type that also reports a first and last index.
 */
package com.f1j.spreadsheet;

public interface IndexedRange extends RangeBase {

	public int getFirstIndex();

	public int getLastIndex();
}
