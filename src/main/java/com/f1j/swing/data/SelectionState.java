package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryTable;

/**
 * What is selected in the query editor: a table, a relationship link or a grid column (-1 for
 * none).
 */
class SelectionState {
	final JdbcQueryTable table;
	final RelationLink link;
	final int column;

	/**
	 * All fields are final, so a changed selection needs a new instance.
	 */
	SelectionState(JdbcQueryTable table, RelationLink link, int column) {
		this.table = table;
		this.link = link;
		this.column = column;
	}
}
