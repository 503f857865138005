/* A stand-in for the InfoBus type ScrollableRowsetAccess (no registry serves javax.infobus): a rowset whose cursor can move to any row (rows count from 1, 0 is before the first). */
package javax.infobus;

import java.sql.SQLException;

public interface ScrollableRowsetAccess extends RowsetAccess {
    boolean first() throws SQLException, RowsetValidationException;

    boolean absolute(int row) throws SQLException, RowsetValidationException;

    int getRow();
}
