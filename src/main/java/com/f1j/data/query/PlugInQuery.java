package com.f1j.data.query;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * A query whose rows come from the plug-in of its source.
 */
public class PlugInQuery extends RefreshableQuery {

    public PlugInQuery(String name, Source source, BookImpl book) throws F1Exception {
        super(name, source, book);
        setDataHandlerType(Handler.kRowSource);
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext cc = (CopyContext) info;
        // A copy into another book takes the target book and source; otherwise it keeps this book
        // and source.
        PlugInQuery copy = new PlugInQuery(null, cc.hasTarget() ? cc.targetSource : source,
                cc.hasTarget() ? cc.targetBook : book);
        copy.copy(this, info);
        return copy;
    }

    public DataPlugIn getQueryPlugIn() {
        // The source must be a PlugInSourceHolder; any other source fails the cast.
        return ((PlugInSourceHolder) getDataSource()).getPlugIn();
    }

    public short getType() {
        return 7;
    }

    public String getDescription() {
        String s = getQueryPlugIn().getDetailString();
        // A null detail string is shown as empty text.
        return s == null ? "" : s;
    }

    public QueryMetaData[] getAllMetaData() throws Exception {
        QueryMetaData m = getQueryPlugIn().getMetaData();
        // No metadata from the plug-in gives an empty array, not null.
        return m == null ? new QueryMetaData[0] : new QueryMetaData[] { m };
    }

    public void finishRefresh(CellAdapter adapter) throws Exception {
        Handler handler = getDataHandler();
        RowSource rows = getQueryPlugIn().getRowSource();
        // Without a handler or rows, the refresh does nothing and reports no error.
        if (handler == null || rows == null)
            return;
        // The rows are closed even when the handler throws.
        try {
            handler.refresh(getMetaData(false), rows, adapter, getDataRanges());
        } finally {
            rows.close();
        }
    }
}
