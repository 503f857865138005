/*
 * Fills the JDBC result set slot that Handler.createHandlers builds, inheriting every refresh
 * overload from Handler unchanged.
 */
package com.f1j.data.handler;

import com.calnodor.util.Group;

/**
 * Handler for JDBC result sets.
 */
public class JdbcResultSetHandler extends Handler {
	/**
	 * The group is kept for Handler.getGroup.
	 */
	public JdbcResultSetHandler(Group group) {
		this.group = group;
	}

	public short getType() {
		return kJDBCResultSet;
	}
}
