/* A stand-in for the InfoBus type RowsetAccess (no registry serves javax.infobus): an item that is a set of rows read through a cursor, column by column (columns count from 1). */
package javax.infobus;

import java.sql.SQLException;

public interface RowsetAccess {
    int getColumnCount();

    int getColumnDatatypeNumber(int column);

    /** The value of a column in the current row, as an item. */
    Object getColumnItem(int column) throws SQLException;

    void setColumnValue(int column, Object value) throws SQLException, RowsetValidationException;

    boolean next() throws SQLException, RowsetValidationException;

    boolean canInsert();

    boolean canUpdate();

    boolean canDelete();

    void newRow() throws SQLException, RowsetValidationException;

    void deleteRow() throws SQLException, RowsetValidationException;

    void lockRow() throws SQLException, RowsetValidationException;

    /** The database behind the rowset, or null. */
    DbAccess getDb();
}
