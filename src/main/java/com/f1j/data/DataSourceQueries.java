package com.f1j.data;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DomQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.InputStreamQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.PlugInQuery;
import com.f1j.data.query.QueryBase;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CompactArray;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * Collection of data queries tied to a particular data source.
 */
public class DataSourceQueries extends Obj implements DataQueryCollection  {

    private Source dataSource;

    private BookImpl book;

    private CompactArray queries;

    /**
     * Constructs a collection under the data source.
     *
     * @param dataSource the data source
     * @param book the book
     */
    public DataSourceQueries(Source dataSource, BookImpl book) {
        super();
        init(dataSource, book);
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext context = (CopyContext) info;
        // While the context is busy the copy belongs to the context's source book. Its data source
        // always comes from context.source.
        BookImpl targetBook = context.isBusy() ? context.srcBook : this.book;
        DataSourceQueries result = new DataSourceQueries(context.targetSource, targetBook);
        result.copy(this, info);
        return result;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        DataSourceQueries other = (DataSourceQueries) (obj);

        // Only the query list is copied; book and data source come from the constructor.
        queries.copy(other.queries, info);
    }

    /**
     * Creates a copy of the query under a unique name.
     *
     * @param query the query to copy
     * @return a newly generated data query instance
     * @throws F1Exception
     */
    public DataQuery factory(DataQuery query) throws F1Exception
    {
        // The copy stays within this book, which is both source and target.
        CopyContext cc = new CopyContext(this.book, this.book);
        return copyQueryUnique(query, cc);
    }
    /**
     * Makes a copy of the query with a unique name. Used by {@link #factory(DataQuery)}. On a name clash
     * the default name followed by an incremented counter is tried.
     * @param query the query to copy
     * @param cc the copy info for the clone operation
     * @return a copy of the query with a unique name
     * @throws F1Exception
     */
    public DataQuery copyQueryUnique(DataQuery query, CopyInfo cc) throws F1Exception
    {
        // The original name is tried first. An error 57 from factory counts as a name clash, and
        // the default name plus a counter is tried next, giving "<default> 1", then "<default> 2".
        // Any other error propagates.
        DataQuery result = null;
        // uniqueness constraint
        int n = 1;
        String queryName = query.getName();
        String dqName = getDefaultName();
        boolean clash = false;
        do {
            clash = false;
            try {
                result = factory(queryName);
            } catch (F1Exception e) {
                if (e.getError() == 57) clash = true;
                else throw e;
            }
            if (clash) {
                StringBuffer buf = new StringBuffer(dqName);
                buf.append(" ").append(n++);
                queryName = buf.toString();
            }
        } while (clash);
        // result is null when factory has no case for the source type. Nothing is copied then, and
        // null is returned.
        if (result != null) result.copyFrom(query, cc);
        return result;
    }

    public DataQuery factory(String queryName) throws F1Exception
    {
        // Every change to the query set first invalidates the calc engine's data extensions.
        this.book.getCalcEngine().invalidateAllDataExtensions();
        QueryBase result = null;
        // Types 0, 2 and 5 always add a new query. Type 6 keeps at most one query, and later calls
        // return it and ignore the name. Type 7 adds only when the plug-in allows it, otherwise
        // the first query is returned. Other types leave result null but still mark the book
        // modified.
        switch (dataSource.getType()) {
            case 0:
                result = new JdbcQuery(queryName, (JDBC)dataSource, this.book);
                queries.add(result);
                break;
            case 2:
                result = new FileQuery(queryName, (File)dataSource, this.book);
                queries.add(result);
                break;
            case 5:
                result = new InputStreamQuery(queryName, (InputStream)dataSource, this.book);
                queries.add(result);
                break;
            case 6:
                if (queries.isEmpty()) {
                    result = new DomQuery(queryName, dataSource, this.book);
                    queries.add(result);
                } else {
                    result = (DomQuery)queries.items[0];
                }
                break;
            case 7:
                if (((PlugInSourceHolder)dataSource).getPlugIn().allowAddQuery()) {
                    result = new PlugInQuery(queryName, dataSource, this.book);
                    queries.add(result);
                } else {
                    result = (PlugInQuery)queries.items[0];
                }
                break;
        }
        // The book is marked modified under its lock, and the lock is released in finally.
        this.book.getLock();
        try {
            this.book.markModified(true);
        } finally {
            this.book.releaseLock();
        }
        return result;
    }

    public Source getDataSource() {
        return dataSource;
    }
    /**
     * Returns a new array sorted by refresh index, or null rather than an empty array when there
     * are no queries.
     */
    public DataQuery[] get() {
        Obj[] items = queries.items;
        DataQuery[] result = new DataQuery[queries.getSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (DataQuery)items[i];
        }
        // sort in query refresh index order
        boolean sorted = false;
        // Adjacent swaps happen only on a strictly smaller index, so queries with equal refresh
        // indexes keep their list order.
        while (sorted == false) {
            sorted = true;
            for (int i = 0; i < (result.length - 1); i++) {
                if (result[i + 1].getRefreshIndex() < result[i].getRefreshIndex()) {
                    DataQuery temp = result[i];
                    result[i] = result[i+1];
                    result[i+1] = temp;
                    sorted = false;
                }
            }
        }
        return result.length > 0 ? result : null;
    }

    public boolean isEmpty() {
        return queries.isEmpty();
    }

    public void clear() {
        this.book.getCalcEngine().invalidateAllDataExtensions();
        // Each delete removes the first item, so the loop ends once the list is empty.
        while (queries.getSize() > 0)
            delete((DataQuery) queries.items[0]);
    }


    public void delete(DataQuery query) {
        this.book.getCalcEngine().invalidateAllDataExtensions();
        // Extensions are invalidated even for a null query, which is then ignored.
        if (query == null) return;

        query.start();
        query.stop();
        DataRange[] linkedRanges = query.getDataRanges();
        for (int i = 0; i < linkedRanges.length; i++) {
            DataRange range = linkedRanges[i];
            // An unlink failure is skipped per range, so the remaining ranges are still unlinked
            // and the query is still removed.
            try {
                // Unlink it from all ranges.
                range.getSheet().getDataRangeCollection().setDataQuery(range, null);
            } catch (F1Exception e1) {
                // ranges that cannot be unlinked are skipped
            }
        }
        queries.remove((Obj) query);

    }

    public void delete(String name) {
        delete(find(name));
    }

    public DataQuery find(String name) {
        // Null or empty names never match. The comparison ignores case through the data source's
        // group, and the first match wins.
        if (name == null || name.length() <= 0)
            return null;
        DataQuery result = null;
        Obj[] items = queries.items;
        int size = queries.getSize();
        for (int i = 0; i < size; i++) {
            DataQuery query = (DataQuery)items[i];
            if (dataSource.getGroup().equalsSafeIgnoreCase(query.getName(), name)) {
                result = query;
                break;
            }
        }
        // A file source's default query, named after the source, is made when first asked for.
        if (result == null && dataSource.getType() == 2 && dataSource.getDataHandler() != null
                && dataSource.getGroup().equalsSafeIgnoreCase(dataSource.getName(), name)) {
            try {
                result = factory(dataSource.getName());
            } catch (F1Exception e) {
            }
        }
        return result;
    }

    public DataQuery find(DataRange range) {
        if (range == null)
            return null;
        DataQuery result = null;
        Obj[] items = queries.items;
        int size = queries.getSize();
        for (int i = 0; i < size; i++) {
            DataQuery query = (DataQuery)items[i];
            // Returns the first query listening to the range, or null.
            if (query.isListening(range)) {
                result = query;
                break;
            }
        }
        return result;
    }

    public CellAdapter getAdapter() {
        return book.getDataSourceCollection().getAdapter();
    }

    public String[] getNames() {
        // Names follow refresh-index order because get() sorts them.
        DataQuery[] queries = get();
        if (queries == null)
            return null;
        String[] result = new String[this.queries.getSize()];
        for (int i = 0; i < result.length; i++) {
            result[i] = queries[i].getName();
        }
        return result;
    }

    /**
     * @see DataQueryCollection#refresh()
     */
    public void refresh() throws Exception
    {

        this.book.getLock();
        try {
            // The snapshot is taken under the lock. The queued task calls refresh(DataQuery) for
            // each query in order, and each of those calls queues its own task.
            final DataQuery[] querys = get();
            if (querys != null) {
                // Queue the new ones
                book.getQueryPool().enqueue(new DataSourceCollectionImpl.QueryTask() {

                    public void run() throws Exception {
                        for (int i = 0; i < querys.length; i++) {
                            refresh(querys[i]);
                        }

                    }
                });
            }
        } finally {
            this.book.releaseLock();
        }
    }

    /**
     * @see DataQueryCollection#refresh()
     */
    public void refresh(String name) throws Exception {
        refresh(find(name));
    }
    /**
     * @see DataQueryCollection#refresh()
     */
    public void refresh(final DataQuery query) throws Exception {
        if (query != null ) {
            this.book.getLock();
            try {
                // The report mode reset and range preparation run at once under the lock; only
                // query.refresh runs later in the queued task.
                book.setReportMode((short) 0);
                getAdapter().prepareRanges(query.getDataRanges());
                // Queue the new ones
                book.getQueryPool().enqueue(new DataSourceCollectionImpl.QueryTask() {

                    public void run() throws Exception {
                        query.refresh(getAdapter());
                    }
                }
                );
            } finally {
                this.book.releaseLock();
            }
        }

    }

    public void refreshParameters() {
        Obj[] items =queries.items;
        int size = queries.getSize();
        for (int i = 0; i < size; i++) {
            DataQuery query = (DataQuery)items[i];
            query.refreshParameters();
        }

    }

    /**
     * Indicates if the parameter is required in any queries within the book.
     *
     * @param name the name of the required parameter
     * @return true if there is a required parameter for the data source
     */
    public boolean isParameterRequired(String name)
    {
        DataQuery[] queries = get();
        if (queries != null) {
            for (int i = 0; i < queries.length; i++) {
                // Null entries are skipped, and no queries at all gives false.
                if (queries[i] != null && queries[i].isParameterRequired(name)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Indicates if the parameter is used in any queries within the book. The {@link DataQuery#isParameterUsed(String)}
     * method will be delegated to.
     *
     * @param name the name of the parameter being considered
     * @return true if the parameter is used by a query
     */
    public boolean isParameterUsed(String name)
    {
        DataQuery[] queries = get();
        if (queries != null) {
            for (int i = 0; i < queries.length; i++) {
                if (queries[i] != null && queries[i].isParameterUsed(name)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Sets caching on all queries.
     *
     * @param caching boolean flag indicating that caching will be enabled; false for disabled
     * @see DataQuery#setFlag(boolean)
     */
    public void setCaching(boolean caching) {
        // The early return still releases the lock through finally.
        try {
            this.book.getLock();
            DataQuery[] queries = get();
            if (queries != null) {
                for (int i = 0; i < queries.length; i++) {
                    if (queries[i] != null) queries[i].setFlag(caching);
                }
                return;
            }
        } finally {
            this.book.releaseLock();
        }
    }

    /**
     * Initializes all queries {@link DataQuery#invalidate()}.
     */
    public void initCaching()
    {
        try {
            this.book.getLock();
            DataQuery[] queries = get();
            if (queries != null) {
                for (int i = 0; i < queries.length; i++) {
                    if (queries[i] != null) queries[i].invalidate();
                }
                return;
            }
        } finally {
            this.book.releaseLock();
        }
    }

    /**
     * Checks that the name is not empty and not used by another query.
     *
     * @param newName the name to check
     * @throws F1Exception
     */
    public void validateName(String newName) throws F1Exception {
        // A null name is a bad argument and a blank name after trimming is error 31. A name
        // already used, ignoring case, is error 57, which copyQueryUnique treats as a clash.
        if (newName == null)
            throwF1BadArgument();
        if (newName.trim().length() == 0)
            throwF1Exception((short) 31);
        String[] names = getNames();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (dataSource.getGroup().equalsSafeIgnoreCase(names[i], newName))
                    throwF1Exception((short) 57);
            }
        }
    }

    public String getDefaultName() {
        Resources resources = Resources.getResources(this.book.getGroup());
        // The default query name is string 30 of the book group's resources.
        return resources.getString(30);
    }

    private void init(Source dataSource, BookImpl book) {
        this.book = book;
        this.dataSource = dataSource;
        this.queries = new CompactArray(254);
    }

    public void makeRangesUnused() {
        // factory stores only QueryBase instances, which this cast relies on.
        Obj[] items = queries.items;
        int size = queries.getSize();
        for (int i = 0; i < size; i++) {
            ((QueryBase)items[i]).getListeners().makeUnused();
        }
    }

    public void compactRanges() {
        Obj[] items = queries.items;
        int size = queries.getSize();
        for (int i = 0; i < size; i++) {
            ((QueryBase)items[i]).getListeners().compact(0);
        }
    }
}
