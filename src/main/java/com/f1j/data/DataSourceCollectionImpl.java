package com.f1j.data;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.adapter.RangeDispatcher;
import com.f1j.data.adapter.XsltExportAdapter;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CompactArray;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Vector;

/**
 * The data sources of a book, held in the array it extends.
 */
public class DataSourceCollectionImpl extends CompactArray implements DataSourceCollection {

    /**
     * Work queued on the book's query pool.
     */
    public interface QueryTask extends DataSourceCollectionImplClosure {
    }

    private final BookImpl book;
    private final Vector plugInTypes = new Vector();
    private CellAdapter adapter;

    public DataSourceCollectionImpl(BookImpl book) {
        super(8);
        this.book = book;
    }

    /**
     * Fails with error 31 for an empty name and error 57 for a name in use.
     */
    public void checkName(String name) throws F1Exception {
        if (name == null || name.trim().length() == 0)
            throwF1Exception((short) 31);
        if (find(name) != null)
            throwF1Exception((short) 57);
    }

    public Source factory(String name, int type) throws F1Exception {
        return factory(name, type, null);
    }

    public Source factory(String name, int type, DataPlugIn plugIn) throws F1Exception {
        // The name is checked first, so a bad name makes no source.
        checkName(name);
        Source source = null;
        // Types 1, 3 and 4 fail as bad arguments. Type 7 also fails without a plug-in.
        switch (type) {
            case 0:
                source = new JDBC(name, book);
                break;
            case 2:
                source = new File(name, book);
                break;
            case 5:
                source = new InputStream(name, book);
                break;
            case 6:
                source = new DOM(name, book);
                break;
            case 7:
                if (plugIn == null)
                    throwF1BadArgument();
                source = new PlugInSourceHolder(name, book, plugIn);
                break;
            default:
                throwF1BadArgument();
        }
        // The source is added, and the book marked modified, only once construction has succeeded.
        add((Obj) source);
        book.markModified(true);
        return source;
    }

    public void delete(Source source) {
        if (source == null)
            return;
        // The source's queries are cleared and its connection released before it leaves the array.
        source.getDataQueryCollection().clear();
        source.releaseConnection();
        remove((Obj) source);
        book.markModified(true);
    }

    public Source find(String name) {
        if (name == null)
            return null;
        for (int i = 0; i < getSize(); i++) {
            Source s = (Source) items[i];
            if (name.equalsIgnoreCase(s.getName()))
                return s;
        }
        return null;
    }

    public Source find(DataRange range) {
        // A null range finds no source.
        for (int i = 0; range != null && i < getSize(); i++) {
            Source s = (Source) items[i];
            if (s.getDataQueryCollection().find(range) != null)
                return s;
        }
        return null;
    }

    public Source[] get() {
        // Returns null, not an empty array, when there are no sources. Callers must check for it.
        if (getSize() == 0)
            return null;
        Source[] result = new Source[getSize()];
        for (int i = 0; i < result.length; i++)
            result[i] = (Source) items[i];
        return result;
    }

    public String[] getNames() {
        // Unlike get, this gives an empty array when there are no sources.
        String[] names = new String[getSize()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Source) items[i]).getName();
        return names;
    }

    /**
     * Drops every source and its queries.
     */
    public void reset() {
        // Deletes item 0 until the size is 0, so indexes shifting on removal skip nothing.
        while (getSize() > 0)
            delete((Source) items[0]);
    }

    public synchronized CellAdapter getAdapter() {
        // Built once. The method is synchronized, so concurrent first callers share one adapter.
        if (adapter == null) {
            RangeDispatcher dispatcher;
            try {
                dispatcher = new XsltExportAdapter();
            } catch (Throwable e) {
                // Throwable also covers errors such as class loading failures, which fall back to
                // a plain dispatcher.
                dispatcher = new RangeDispatcher();
            }
            dispatcher.setGroup(book.getGroup());
            // the book's dispatcher, which the Designer's windows listen to
            dispatcher.setListeners(book.getCalcPipeSettings());
            adapter = dispatcher;
        }
        return adapter;
    }

    public void addPlugInSourceType(DataPlugIn plugIn) {
        // Null and already-registered plug-ins are ignored. contains compares with equals.
        if (plugIn != null && !plugInTypes.contains(plugIn))
            plugInTypes.addElement(plugIn);
    }

    public DataPlugIn[] getPlugInSourceTypes() {
        DataPlugIn[] result = new DataPlugIn[plugInTypes.size()];
        plugInTypes.copyInto(result);
        return result;
    }

    /**
     * Refreshes the queries of all sources, in the sources' refresh-index order.
     */
    public void refresh() throws Exception {
        // get returns a new array, so sorting it leaves the collection's order alone.
        Source[] sources = sortedSources();
        for (int i = 0; i < sources.length; i++)
            sources[i].getDataQueryCollection().refresh();
    }

    private Source[] sortedSources() {
        Source[] s = get();
        if (s == null)
            return new Source[0];
        // Insertion sort is stable, so equal refresh indexes keep collection order. For example,
        // indexes 2, 1, 2 sort to 1, 2, 2 with the two 2s in their first order.
        for (int i = 1; i < s.length; i++) {
            Source t = s[i];
            int j = i - 1;
            while (j >= 0 && s[j].getRefreshIndex() > t.getRefreshIndex()) {
                s[j + 1] = s[j];
                j--;
            }
            s[j + 1] = t;
        }
        return s;
    }

    public void refreshParameters() {
        for (int i = 0; i < getSize(); i++)
            ((Source) items[i]).getDataQueryCollection().refreshParameters();
    }

    public boolean isParameterRequired(String name) {
        for (int i = 0; i < getSize(); i++) {
            if (((Source) items[i]).getDataQueryCollection().isParameterRequired(name))
                return true;
        }
        return false;
    }

    public boolean isParameterUsed(String name) {
        for (int i = 0; i < getSize(); i++) {
            if (((Source) items[i]).getDataQueryCollection().isParameterUsed(name))
                return true;
        }
        return false;
    }

    public void setCaching(boolean caching) {
        for (int i = 0; i < getSize(); i++)
            ((Source) items[i]).getDataQueryCollection().setCaching(caching);
    }

    public void initCaching() {
        for (int i = 0; i < getSize(); i++)
            ((Source) items[i]).getDataQueryCollection().initCaching();
    }

    public void releaseConnections() {
        for (int i = 0; i < getSize(); i++)
            ((Source) items[i]).releaseConnection();
    }

    public void makeRangesUnused() {
        // Every source's query collection must be a DataSourceQueries.
        for (int i = 0; i < getSize(); i++)
            ((DataSourceQueries) ((Source) items[i]).getDataQueryCollection()).makeRangesUnused();
    }

    public void compactRanges() {
        for (int i = 0; i < getSize(); i++)
            ((DataSourceQueries) ((Source) items[i]).getDataQueryCollection()).compactRanges();
    }
}
