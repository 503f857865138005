package com.f1j.spreadsheet;

import java.util.Enumeration;

/**
 * A name lookup whose candidates are the items elements enumerates.
 */
public abstract class EnumerationSource extends EnumeratedNameLookup {

	protected abstract Enumeration elements();

	/**
	 * Called on every lookup, so elements must hand out a new enumeration each time.
	 */
	protected Enumeration candidates() {
		return elements();
	}
}
