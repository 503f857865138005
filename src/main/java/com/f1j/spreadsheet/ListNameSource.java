package com.f1j.spreadsheet;

import com.calnodor.util.Array;

/**
 * Finds names among the TextSerializable items of a list, such as the bands of a report.
 */
public class ListNameSource extends ArrayEnumerable {

	/**
	 * The items array is handed on to ArrayEnumerable as it stands.
	 */
	public ListNameSource(Array items) {
		super(items);
	}
}
