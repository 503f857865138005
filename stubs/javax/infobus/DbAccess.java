/* A stand-in for the InfoBus type DbAccess (no registry serves javax.infobus): the database behind a rowset, with its transactions. */
package javax.infobus;

import java.sql.SQLException;

public interface DbAccess {
    /** Throws UnsupportedOperationException if the database has no transactions. */
    void beginTransaction();

    void commitTransaction() throws SQLException, RowsetValidationException;

    void rollbackTransaction() throws SQLException, RowsetValidationException;

    void validate() throws SQLException, RowsetValidationException;
}
