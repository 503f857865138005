package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataSourceQueries;
import com.f1j.data.handler.Handler;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

import java.util.Properties;
import java.util.Vector;

/**
 * Shared state of all data sources: name, book, queries, data handler and options.
 */
public abstract class SourceImpl extends IndexObj implements Source {

    protected BookImpl book;
    protected String name;
    protected DataSourceQueries queries;
    private Handler[] handlers;
    /**
     * -1 means no handler is chosen; any other value is an index into handlers.
     */
    private int handlerType = -1;
    private int refreshIndex = -1;
    private boolean backgroundRefresh;
    private boolean removeBeforeSave;
    private boolean editable = true;
    private final Properties options = new Properties();

    protected SourceImpl(String name, BookImpl book) {
        this.name = name;
        this.book = book;
        this.queries = new DataSourceQueries(this, book);
        // The book must already be set: getGroup reads it, and yields null for a null book.
        this.handlers = Handler.createHandlers(getGroup(), book);
    }

    /** A new source of the same kind, with this one's name, in the book. */
    protected abstract SourceImpl newSource(BookImpl book);

    /**
     * A copy of the source, its settings and its queries, in the copy's target book.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext cc = (CopyContext) info;
        // The copy goes into the target book when the context names one, otherwise into this book.
        SourceImpl copy = newSource(cc.targetBook != null ? cc.targetBook : book);
        copy.copy(this, info);
        return copy;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        SourceImpl other = (SourceImpl) obj;
        name = other.name;
        handlerType = other.handlerType;
        refreshIndex = other.refreshIndex;
        backgroundRefresh = other.backgroundRefresh;
        removeBeforeSave = other.removeBeforeSave;
        editable = other.editable;
        options.clear();
        options.putAll(other.options);
        // the copied queries belong to this source
        CopyContext cc = (CopyContext) info;
        // The caller's target source is saved and restored in finally, so an outer copy keeps its
        // own target even when copying the queries throws.
        Source keep = cc.targetSource;
        cc.targetSource = this;
        try {
            queries.copy(other.queries, info);
        } finally {
            cc.targetSource = keep;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws F1Exception {
        // Null, empty or blank names fail with error 31; a valid name is stored untrimmed.
        if (name == null || name.trim().length() == 0)
            throwF1Exception((short) 31);
        this.name = name;
        book.markModified(true);
    }

    public BookImpl getBook() {
        return book;
    }

    public void setBook(BookImpl book) {
        this.book = book;
    }

    public Group getGroup() {
        return book == null ? null : book.getGroup();
    }

    public DataQueryCollection getDataQueryCollection() {
        return queries;
    }

    public boolean hasQueries() {
        return !queries.isEmpty();
    }

    public DataRange[] getDataRanges() {
        Vector v = new Vector();
        DataQuery[] q = queries.get();
        // A null query array gives an empty result, never null.
        for (int i = 0; q != null && i < q.length; i++) {
            DataRange[] r = q[i].getDataRanges();
            for (int j = 0; j < r.length; j++)
                v.addElement(r[j]);
        }
        DataRange[] result = new DataRange[v.size()];
        v.copyInto(result);
        return result;
    }

    public Handler getDataHandler() {
        // Type -1 yields null; any other value was checked by setDataHandler or copied from
        // another source.
        return handlerType == -1 ? null : handlers[handlerType];
    }

    public int getDataHandlerType() {
        return handlerType;
    }

    public void setDataHandler(int type) throws F1Exception {
        if (!Handler.isValidType(type))
            throwF1BadArgument();
        handlerType = type;
    }

    public int getRefreshIndex() {
        return refreshIndex;
    }

    public void setRefreshIndex(int index) {
        // Clamped to the range -1 to 128: 200 becomes 128 and -5 becomes -1.
        refreshIndex = Math.max(Math.min(index, 128), -1);
    }

    public boolean isEnableBackgroundRefresh() {
        return backgroundRefresh;
    }

    public void setEnableBackgroundRefresh(boolean enable) {
        backgroundRefresh = enable;
    }

    public boolean isEnableSourceRemovalBeforeSave() {
        return removeBeforeSave;
    }

    public void setEnableSourceRemovalBeforeSave(boolean enable) {
        removeBeforeSave = enable;
    }

    public String getIntermediateXmlOption(String name) {
        return options.getProperty(name);
    }

    public void setIntermediateXmlOption(String name, String value) throws F1Exception {
        if (name == null)
            throwF1BadArgument();
        // A null value is stored as the empty string, but the queries receive the value as passed.
        options.put(name, value == null ? "" : value);
        // every query of the source takes the option too
        DataQuery[] q = queries.get();
        for (int i = 0; q != null && i < q.length; i++)
            q[i].setIntermediateXmlOption(name, value);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Called by a query whose definition changed; the cached data of the source is out of date.
     */
    public void notifyQueryChanged() {
        if (book != null)
            book.markModified(true);
    }

    /**
     * Sources without a connection have nothing to close; JDBC overrides this.
     */
    public void releaseConnection() {
    }

    /**
     * Returns the source to its defaults, keeping its name and queries.
     */
    public void reset() {
        handlerType = -1;
        refreshIndex = -1;
        backgroundRefresh = false;
        removeBeforeSave = false;
        options.clear();
    }
}
