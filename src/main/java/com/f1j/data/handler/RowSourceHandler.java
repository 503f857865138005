package com.f1j.data.handler;

import com.calnodor.util.Group;

/**
 * Handler for data given as a RowSource: rows are read with the typed getters that the field
 * types of the query metadata select.
 */
public class RowSourceHandler extends Handler {
	public RowSourceHandler(Group group) {
		this.group = group;
	}

	public short getType() {
		// Marks this handler as the one for row-source data.
		return kRowSource;
	}
}
