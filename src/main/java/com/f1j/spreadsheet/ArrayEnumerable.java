/*
 * Adapts an Array to an EnumerationSource by returning the array's own element enumeration.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Array;

import java.util.Enumeration;

public class ArrayEnumerable extends EnumerationSource {
	protected Array items;

	public ArrayEnumerable(Array items) {
		this.items = items;
	}

	protected Enumeration elements() {
		return this.items.getElements();
	}
}
