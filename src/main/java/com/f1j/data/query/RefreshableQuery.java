package com.f1j.data.query;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.F1Exception;

/* Data query that can refresh a CellAdapter with its results
   through a finish-refresh callback.
*/

public abstract class RefreshableQuery extends QueryBase {

    public RefreshableQuery(String name, Source source, BookImpl book) throws F1Exception {
        super(name, source, book);
    }

    /* runs the query after wiring a finish-refresh callback */   
    public void refresh(final CellAdapter adapter) throws Exception {
        // Only done() acts. begin() and failed() do nothing, so a failed run never calls
        // finishRefresh.
        execute(false, new JdbcQueryClosure6(){
            // The query and adapter are captured in final fields so the callback can reach them
            // after refresh returns.
            protected final RefreshableQuery owner = RefreshableQuery.this;
            protected final CellAdapter target = adapter;

            public void begin() throws Exception {
                // no-op
            }

            public void done(Throwable t) throws Exception {
                owner.finishRefresh(target);
            }

            public void failed(Throwable t) throws Exception {
                // no-op
            }
        });
   }   

    public QueryMetaData[] fetchMetaData() throws Exception {
        return getAllMetaData();
    }

    /** The metadata of each result the query gives. */
    public abstract QueryMetaData[] getAllMetaData() throws Exception;

    /** Forgets the metadata read so far, so the next use reads it again. */
    public void resetState() {
        invalidateMetaData();
    }

    /** A changed definition needs nothing beyond the metadata cache, which notifyChange drops. */
    public void applyChange(Object change) {
    }

    //finish refreshing cells. override this
   public abstract void finishRefresh(CellAdapter adapter) throws Exception;
}
