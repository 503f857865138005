package com.f1j.data.source;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A JDBC connection lent out by a JDBC source. Closing it hands it back to the source, which
 * keeps the connection open for its next user until the source releases it.
 */
public class WrappedConnection {

    private final JDBC owner;
    private Connection connection;

    public WrappedConnection(JDBC owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public boolean isClosed() {
        // Closed means handed back to the owner; the underlying JDBC connection stays open.
        return connection == null;
    }

    public void close() {
        if (connection != null) {
            // Cleared before the hand-back, so a second close does nothing and the owner's count
            // drops once per wrapper.
            connection = null;
            owner.returnConnection(this);
        }
    }
}
